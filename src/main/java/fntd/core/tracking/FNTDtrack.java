package fntd.core.tracking;

import java.util.ArrayList;

/**
 * FNTD Track
 */
public class FNTDtrack {

    /**
     * Track number
     */
    int trackNo;

    /**
     * Array of {@link FNTDtrackSpot}s
     */
    public ArrayList<FNTDtrackSpot> trackSpots;

    /**
     * Mean x velocity
     */
    public double lx = 0.;

    /**
     * Mean y velocity
     */
    public double ly = 0.;

    /**
     * First slice
     */
    public int firstSlice = Integer.MAX_VALUE;

    /**
     * Last slice
     */
    public int lastSlice = -1;
    
    /**
     * Mean m0 (intensity)
     */
    public double m0 = 0.;
    
    /**
     * Mean m2
     */
    public double m2 = 0.;

    /**
     * Constructor
     * 
     * @param trackNo
     */
    public FNTDtrack(int trackNo) {
        this.trackSpots = new ArrayList<FNTDtrackSpot>();
        this.trackNo = trackNo;
    }

    /**
     * Add {@link FNTDtrackSpot} to track
     * 
     * @param p
     */
    public void addParticle(FNTDtrackSpot p) {
        trackSpots.add(p);

        // Update mean m0 and m2
        m0 = (m0 * (trackSpots.size() - 1) + p.m0) / trackSpots.size();
        m2 = (m2 * (trackSpots.size() - 1) + p.m2) / trackSpots.size();

        // Update mean velocity for link (the first spot has no link)
        if (trackSpots.size() == 1) {
            lx = 0.;
            ly = 0.;
        } else {
            lx = (lx * (trackSpots.size() - 2) + p.lx) / (trackSpots.size() - 1);
            ly = (ly * (trackSpots.size() - 2) + p.ly) / (trackSpots.size() - 1);
        }

        if (p.sliceIdx > lastSlice) {
            lastSlice = p.sliceIdx;
        }
        if (p.sliceIdx < firstSlice) {
            firstSlice = p.sliceIdx;
        }
    }

    /**
     * Get the number of slices this track is over
     * 
     * @return number of slices
     */
    public int getNoSlices() {
        // lastSlice - firstSlice +1
        if (getNoTrackspots() > 0) {
            return lastSlice - firstSlice + 1;
        } else {
            return 0;
        }
    }

    /**
     * Get the number of {@link FNTDtrackSpot}s in this track
     * 
     * @return
     */
    public int getNoTrackspots() {
        return trackSpots.size();
    }

    /**
     * Check if the this track is a valid track
     * 
     * @return true if track is valid
     */
    public boolean isValidTrack() {
        boolean res = true;
        for (FNTDtrackSpot p : trackSpots) {
            res = res && p.isInValidTrack();
        }
        return res;
    }

    /**
     * Get the current track number
     * 
     * @return track number
     */
    public int getTrackNo() {
        return trackNo;
    }
}
