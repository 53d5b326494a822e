package fntd.core.tracking;

import java.io.Serializable;

import mosaic.core.detection.Particle;

/**
 * A detected particle plus its channel, frame and slice indices, its links to neighbouring spots,
 * and its filter state.
 */
public class FNTDtrackSpot extends Particle implements Serializable {

	// organisational
	public int trackSpotIdx = 0;

	// tracking
	public int trackNo = 0;
	public int channelIdx = 0;
	public int sliceIdx = 0; // goes from 0 to slices-1
	public int frameIdx = 0;

	// holds the link information for the previous frame
	public float lxh = 0.f;
	public float lyh = 0.f;
	public float lzh = 0.f;

	// holds the minimal cost of the linking step
	public float cost = Float.MAX_VALUE;

	// link
	public int prevTrackSpotSliceIdx = -1;
	public int prevTrackSpotNo = -1;

	// link
	public int nextTrackSpotSliceIdx = -1;
	public int nextTrackSpotNo = -1;

	/**
	 * Holds one of the BELOW_CRITICAL_DISTANCE_* values.
	 */
	public int belowCriticalDistance = -1;

	public static final int BELOW_CRITICAL_DISTANCE_NOT_SET = -1;
	public static final int BELOW_CRITICAL_DISTANCE_NO = 0;
	public static final int BELOW_CRITICAL_DISTANCE_YES = 1;

	/**
	 * Holds one of the FILTERED_TRACK_* values. The MAX_* values say which limit removed the
	 * track.
	 */
	public int filteredTrack = -1;

	public static final int FILTERED_TRACK_NOT_SET = -1;
	public static final int FILTERED_TRACK_NO = 0;
	public static final int FILTERED_TRACK_MAX_TRACKSPOTS = 1;
	public static final int FILTERED_TRACK_MAX_SLICES = 2;

	/**
	 * trackNo starts at this value, so a new spot counts as not assigned to a track.
	 */
	public static final int NO_TRACK_ASSIGNED = 0;

	/**
	 * @param p
	 *            Particle that gets converted to track spot.
	 */
	public FNTDtrackSpot(Particle p) {
		// Track fields start as unassigned and not set. iZ is not passed on, and the frame is
		// copied separately because this constructor takes no frame.
		this(0, 0, -1, -1, p.iX, p.iY, p.lx, p.ly, p.m0, p.m1, p.m2, p.m3, p.m4, p.nonParticleDiscriminationScore);
		this.setFrame(p.getFrame());
	}

	public FNTDtrackSpot(int trackSpotNo, int trackNo, int belowCriticalDistance, int filteredTrack, double x, double y, double lx,
			double ly, double m0, double m1, double m2, double m3, double m4, double nonParticleDiscriminationScore) {
		this.trackSpotIdx = trackSpotNo;
		this.trackNo = trackNo;
		this.belowCriticalDistance = belowCriticalDistance;
		this.filteredTrack = filteredTrack;

		// The double arguments are narrowed to float here.
		this.iX = (float) x;
		this.iY = (float) y;
		this.lx = (float) lx;
		this.ly = (float) ly;
		this.m0 = (float) m0;
		this.m1 = (float) m1;
		this.m2 = (float) m2;
		this.m3 = (float) m3;
		this.m4 = (float) m4;
		this.nonParticleDiscriminationScore = (float) nonParticleDiscriminationScore;
	}

	/**
	 * Replaces the trackSpotIdx that was set by the constructor.
	 */
	public void setIndex(int channelIdx, int frameIdx, int sliceIdx, int trackspotIdx) {
		this.channelIdx = channelIdx;
		this.frameIdx = frameIdx;
		this.sliceIdx = sliceIdx;
		this.trackSpotIdx = trackspotIdx;
	}

	/**
	 * Set the parameters lxh, lyh, lzh, lx, ly, lz to zero. just use for
	 * trackSpots in the frame zero
	 */
	public void toDefault() {
		trackNo = 0;
		belowCriticalDistance = BELOW_CRITICAL_DISTANCE_NOT_SET;
		filteredTrack = FILTERED_TRACK_NOT_SET;
		cost = Float.MAX_VALUE;

		prevTrackSpotNo = -1;
		prevTrackSpotSliceIdx = -1;

		nextTrackSpotNo = -1;
		nextTrackSpotSliceIdx = -1;

		lxh = 0.f;
		lyh = 0.f;
		lzh = 0.f;
		lx = 0.f;
		ly = 0.f;
		lz = 0.f;
	}

	/**
	 * @return Returns the distance to p
	 * @param p
	 *            The Particle to measure the distance to.
	 */
	public float distance(FNTDtrackSpot p) {
		return (float) Math.sqrt(distanceSq(p));
	}

	/**
	 * @return Returns the squared distance to p
	 * @param p
	 *            The Particle to measure the distance to.
	 */
	public float distanceSq(FNTDtrackSpot p) {
		// Uses only x and y, so iZ has no effect on the distance.
		return (float) (Math.pow(p.iX - iX, 2) + Math.pow(p.iY - iY, 2));
	}

	/**
	 * @return Returns the modulus of the link
	 */
	public float linkModule() {
		return (float) Math.sqrt(linkModuleSq());
	}

	/**
	 * @return Returns the modulus^2 of the link
	 */
	public float linkModuleSq() {
		// lz is left out, so this is the in-plane length only.
		return ((lx * lx) + (ly * ly));
	}

	/**
	 * @return Returns the modulus of the link h
	 */
	public float linkModuleH() {
		return (float) Math.sqrt(linkModuleHSq());
	}

	/**
	 * @return Returns the modulus^2 of the link h
	 */
	public float linkModuleHSq() {
		return ((lxh * lxh) + (lyh * lyh));
	}

	/**
	 * @param aParticle
	 *            The Particle for comparison.
	 * @return Returns true if aParticle matches this particle
	 */
	public boolean match(Particle aParticle) {
		// Uses exact float equality. The link vectors and nonParticleDiscriminationScore are not
		// compared.
		if (iX == aParticle.iX && iY == aParticle.iY && iZ == aParticle.iZ && m0 == aParticle.m0 && m1 == aParticle.m1
				&& m2 == aParticle.m2 && m3 == aParticle.m3 && m4 == aParticle.m4) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if trackSpot is part of a valid track. A Valid Track has all
	 * trackspots assigned to a track and not filtered out by maxslices or
	 * maxTrackspots
	 */
	public boolean isInValidTrack() {
		// FILTERED_TRACK_NOT_SET also fails this test, so a spot counts only once filtering has
		// marked it NO.
		if (filteredTrack == FILTERED_TRACK_NO && trackNo != NO_TRACK_ASSIGNED) {
			return true;
		} else {
			return false;
		}
	}
}
