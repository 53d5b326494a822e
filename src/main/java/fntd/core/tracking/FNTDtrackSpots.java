/*
 * Holds detected spots in a channel by frame by slice grid of lists and turns them into one table
 * of per-spot properties. The grid is built from particle-detection frames, and each spot is
 * marked when another spot in the same slice lies within a critical distance. Tracks are rebuilt
 * on demand by grouping spots on their trackNo, and findFilteredTracks uses those groups to mark
 * spots of short tracks. getProperties starts one PropertiesUnit per grid cell on a thread pool.
 * Each unit fills a table indexed as [column][spot], using the column constants below. The tables
 * are then joined in channel, frame, slice order.
 */
package fntd.core.tracking;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.sqrt;

import Commons.ArrayCalc;
import Commons.Gauss1Dfit.Gauss1Dfit;
import Commons.Gauss2Dfit.TwoDGaussian;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;

import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mosaic.core.detection.MyFrame;
import mosaic.core.detection.Particle;

import org.apache.commons.math3.exception.ConvergenceException;
import org.apache.commons.math3.exception.MaxCountExceededException;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

public final class FNTDtrackSpots {
	/**
	 * Indexed as [channel][frame][slice]. Dimension getters read the sizes from the first channel
	 * and first frame, so every channel and frame must have the same number of frames and slices.
	 */
	public ArrayList<FNTDtrackSpot>[][][] trackspots;

	/**
	 * Row indices of the property table, numbered in sequence from 0. CHANNEL_NO is 0 and
	 * FIRST_SLICE_NO is 19, so NCOLS_GENERAL is 20. These columns are filled for every spot,
	 * whether or not an image is given.
	 */
	public static final int	CHANNEL_NO				= 0;
	public static final int	FRAME_NO				= CHANNEL_NO+1;
	public static final int	SLICE_NO				= FRAME_NO+1;
	public static final int	TRACK_NO				= SLICE_NO+1;
	public static final int	TRACKSPOT_NO			= TRACK_NO+1;
	public static final int	BELOW_DIST				= TRACKSPOT_NO+1;
	public static final int FILTERED_TRACK          = BELOW_DIST+1;
	public static final int IN_VALID_TRACK          = FILTERED_TRACK+1;
	public static final int	X						= IN_VALID_TRACK+1;
	public static final int	Y						= X+1;
	public static final int	AREA					= Y+1;
	public static final int	M0						= AREA+1;
	public static final int	M2						= M0+1;
	public static final int	NP						= M2+1;
	public static final int	N_PIXELS_X				= NP+1;
	public static final int	N_PIXELS_Y				= N_PIXELS_X+1;
	public static final int	N_CHANNELS				= N_PIXELS_Y+1;
	public static final int	N_FRAMES				= N_CHANNELS+1;
	public static final int	N_SLICES				= N_FRAMES+1;
	public static final int FIRST_SLICE_NO          = N_SLICES+1;
	public static final int	NCOLS_GENERAL			= FIRST_SLICE_NO+1;

	/**
	 * Image-derived columns continue straight after the general ones. SUM is 20 and GAUSS_VOLOFF
	 * is 36, so NCOLS_TOTAL is 37.
	 */
	public static final int SUM						= NCOLS_GENERAL;
	public static final int MAX						= SUM+1;
	public static final int CENTER					= MAX+1;
	public static final int MIN						= CENTER+1;
	public static final int X0						= MIN+1;
	public static final int Y0						= X0+1;
	public static final int	WX						= Y0+1;
	public static final int	WY						= WX+1;
	public static final int	COVXY					= WY+1;
	public static final int GAUSS_VOL				= COVXY+1;
	public static final int GAUSS_X0				= GAUSS_VOL+1;
	public static final int GAUSS_Y0				= GAUSS_X0+1;
	public static final int GAUSS_WX				= GAUSS_Y0+1;
	public static final int GAUSS_WY				= GAUSS_WX+1;
	public static final int GAUSS_OFFSET			= GAUSS_WY+1;
	public static final int GAUSS_AMP				= GAUSS_OFFSET+1;
	public static final int GAUSS_VOLOFF			= GAUSS_AMP+1;
	public static final int	NCOLS_TOTAL				= GAUSS_VOLOFF+1;

	/**
	 * This works out to 17, the columns that are only filled when an image is supplied.
	 */
	public static final int	NCOLS_IMAGE_RELATED		= NCOLS_TOTAL - NCOLS_GENERAL;

	/**
	 * Holds one name per column, in index order, so COLUMN_NAMES[k] labels the row given by the
	 * constant with value k. All 37 entries must stay aligned with the constants above.
	 */
	public static final String [] COLUMN_NAMES	= {	"channel.no", "frame.no", "slice.no", "track.no", "trackspot.no",
			"below.crit.dist", "track.filtered", "in.valid.track", "x.px", "y.px", "area",
			"m0", "m2", "np", "n.pixel.x", "n.pixel.y", "n.channels", "n.frames", "n.slices", "first.slice.no",
			"sum", "max", "center", "min",
			"x0", "y0", "wx", "wy", "covxy",
			"Gauss.vol", "Gauss.x0", "Gauss.y0", "Gauss.wx", "Gauss.wy", "Gauss.offset",
			"Gauss.amp", "Gauss.voloff"       };

	/**
	 * Written to all six raw fit parameters when the 2D Gaussian fit throws a convergence or
	 * iteration-limit exception.
	 */
	public static final double GAUSS_FIT_FAILED		 = -1.0;

	//Empty constructor to create a new and empty FNTDtrackSpots object
	public FNTDtrackSpots() {
		// With a null grid, every count and size getter returns 0, and getProperties returns null.
		this.trackspots 		= null;
	}

	//Basic constructor to create a FNTDtrackSpots object from another object given
	public FNTDtrackSpots(FNTDtrackSpots ft) {
		// The grid gets the same dimensions as the source. The new lists hold the same spot
		// objects, so a change to a spot through either instance is seen by both.
		this.trackspots				= new ArrayList	[ft.getNChannels()] [ft.getNFrames()] [ft.getNSlices()]; 
		for (int channelIdx = 0; channelIdx < ft.getNChannels(); channelIdx++) {
			for (int frameIdx = 0; frameIdx < ft.getNFrames(); frameIdx++) {
				for (int sliceIdx = 0; sliceIdx < ft.getNSlices(); sliceIdx++) {
					this.trackspots [channelIdx] [frameIdx] [sliceIdx] 	= new ArrayList<FNTDtrackSpot>();
					for (int l = 0; l < ft.trackspots[channelIdx][frameIdx][sliceIdx].size(); l++) {
						this.trackspots[channelIdx][frameIdx][sliceIdx].add(ft.trackspots[channelIdx][frameIdx][sliceIdx].get(l));
					}
				}
			}
		}
	}

	//Default constructor to create a FNTDtrackSpots object from a mosaic.core.detection.MyFrame
	public FNTDtrackSpots(MyFrame [][][] myFrames, FNTDoptions options) {
		// The sizes come from the first entries, so myFrames must be non-empty and rectangular.
		int nChannels				= myFrames.length;
		int nFrames					= myFrames[0].length;
		int nSlices					= myFrames[0][0].length;
		this.trackspots				= new ArrayList	[nChannels] [nFrames] [nSlices];
		for (int channelIdx = 0; channelIdx < nChannels; channelIdx++) {
			for (int frameIdx = 0; frameIdx < nFrames; frameIdx++) {
				for (int sliceIdx = 0; sliceIdx < nSlices; sliceIdx++) {
					this.trackspots [channelIdx] [frameIdx] [sliceIdx] 	= new ArrayList<FNTDtrackSpot>();
					int trackspotIdx	= 0;
					// Spots are numbered from 0 in the order the frame returns its particles. That
					// number is later written, plus 1, to the TRACKSPOT_NO column.
					for (Particle p : myFrames[channelIdx][frameIdx][sliceIdx].getParticles()) {
						this.trackspots[channelIdx][frameIdx][sliceIdx].add(new FNTDtrackSpot(p));
						int lastIdx = this.trackspots[channelIdx][frameIdx][sliceIdx].size() - 1;
						this.trackspots[channelIdx][frameIdx][sliceIdx].get(lastIdx).setIndex(channelIdx, frameIdx, sliceIdx, trackspotIdx++);
					}
					// Runs once per slice, after that slice's list is complete, because the check
					// compares each spot against all others in the same list.
					findBelowCriticalDistance(channelIdx, frameIdx, sliceIdx, options.processingOptions.criticalDistance);
				}
			}
		}
	}

	/**
	 * Expects trackNo values to be set on the spots already. Spots with trackNo 0 or below are
	 * untouched.
	 */
	public void findFilteredTracks(FNTDoptions options){
		for (int channelIdx = 0; channelIdx < this.getNChannels(); channelIdx++){
			for (int frameIdx = 0; frameIdx < this.getNFrames(); frameIdx++){
				findFilteredTracks(channelIdx,frameIdx, options.processingOptions.minNoTrackspots, options.processingOptions.minNoSlices);
			}
		}
	}

	/**
	 * Flags a spot YES if any other spot in the same slice lies strictly closer than minDistance,
	 * and NO otherwise. Empty or single-spot slices give all NO.
	 */
	private void findBelowCriticalDistance(int channelIdx, int frameIdx, int sliceIdx, double minDistance) {
		if (arrayInitilized() && memberInitilized(channelIdx, frameIdx, sliceIdx) && withinBounds(channelIdx, frameIdx, sliceIdx)) {
			ArrayList<FNTDtrackSpot> pp	= this.trackspots[channelIdx][frameIdx][sliceIdx];
			boolean[] res		= new boolean[pp.size()];
			double minDistanceSq	= minDistance * minDistance;
			// Each unordered pair is visited once (j < i), and a close pair marks both spots. For
			// example, minDistance 3 gives a limit of 9, so two spots with a squared distance of 8
			// are both flagged.
			for (int i = 1; i < pp.size(); i++) {
				FNTDtrackSpot p = pp.get(i);
				for (int j = 0; j < i; j++) {
					// Comparing squared distances avoids a square root. It also means a pair at
					// exactly minDistance does not count as below it.
					boolean below = p.distanceSq(pp.get(j))<minDistanceSq;
					res[j] = res[j] || below;
					res[i] = res[i] || below;
				}
			}
			for (int i = 0; i < pp.size(); i++) {
				if (res[i]) {
					this.trackspots[channelIdx][frameIdx][sliceIdx].get(i).belowCriticalDistance = FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_YES;
				} else {
					this.trackspots[channelIdx][frameIdx][sliceIdx].get(i).belowCriticalDistance = FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_NO;
				}
			}
		}
	}

	/**
	 * Tracks and their numbers are rebuilt once per channel and frame. The two lists come from
	 * separate toTracks calls in the same slice order, so index k in trackNos matches
	 * tracks.get(k).
	 */
	private void findFilteredTracks(int channelIdx, int frameIdx, int minNoTrackspots, int minNoSlices) {
		ArrayList<FNTDtrack> tracks = this.getTracks(channelIdx, frameIdx);
		ArrayList<Integer> trackNos = this.getTrackNos(channelIdx, frameIdx);
		for (int sliceIdx = 0; sliceIdx < this.getNSlices(); sliceIdx++) {
			ArrayList<FNTDtrackSpot> curTrackspots = getTrackSpots(channelIdx, frameIdx, sliceIdx);
			for (FNTDtrackSpot trackSpot : curTrackspots) {
				// Spots with trackNo 0 or below keep whatever filteredTrack value they already
				// had.
				if (trackSpot.trackNo > 0) {
					int trackIdx = trackNos.indexOf(trackSpot.trackNo);
					int noSlices = tracks.get(trackIdx).getNoSlices();
					int noTrackspots = tracks.get(trackIdx).getNoTrackspots();
					// The result is a small bit code on top of FILTERED_TRACK_NO. It is raised by
					// 1 for too few slices and by 2 for too few spots, so a track failing both
					// gets FILTERED_TRACK_NO + 3.
					trackSpot.filteredTrack = FNTDtrackSpot.FILTERED_TRACK_NO;
					if(noSlices < minNoSlices){
						trackSpot.filteredTrack ++;
					}
					if(noTrackspots < minNoTrackspots){
						trackSpot.filteredTrack += 2;
					}
				}
			}
		}
	}

	private boolean arrayInitilized() {
		return (this.trackspots != null);
	}

	private boolean memberInitilized(int channelIdx, int frameIdx, int sliceIdx) {
		if (withinBounds(channelIdx, frameIdx, sliceIdx)) {
			return (this.trackspots[channelIdx][frameIdx][sliceIdx] != null);
		} else {
			return false;
		}
	}

	/**
	 * Checks all three indices against the grid sizes. getNSlices and getNFrames read the first
	 * channel and frame, so this relies on the grid being rectangular.
	 */
	private boolean withinBounds(int channelIdx, int frameIdx, int sliceIdx) {
		int nSlices		= this.getNSlices();
		int nFrames		= this.getNFrames();
		int nChannels	= this.getNChannels();
		return (sliceIdx >= 0) && (sliceIdx < nSlices) && (frameIdx >= 0) && (frameIdx < nFrames) && (channelIdx >= 0) && (channelIdx < nChannels);
	}

	/**
	 * Sums over all channels and frames. It returns 0 when the grid is null.
	 */
	public int getNTrackSpots() {
		int totalNumberOfTrackSpots	= 0;
		if (arrayInitilized()) {
			for (int channelIdx = 0; channelIdx < this.getNChannels(); channelIdx++) {
				for (int frameIdx = 0; frameIdx < this.getNFrames(); frameIdx++) {
					totalNumberOfTrackSpots += this.getNTrackSpots(channelIdx, frameIdx);
				}
			}
		}
		return totalNumberOfTrackSpots;
	}

	public int getNTrackSpots(int channelIdx, int frameIdx) {
		int numberOfTrackSpots	= 0;
		// Slice index 0 is passed only to check the channel and frame indices. Each slice is then
		// counted by the three-index overload.
		if (arrayInitilized() && withinBounds(channelIdx, frameIdx, 0)) {
			for (int sliceIdx = 0; sliceIdx < this.getNSlices(); sliceIdx++) {
				numberOfTrackSpots += this.getNTrackSpots(channelIdx, frameIdx, sliceIdx);
			}
		}
		return numberOfTrackSpots;
	}

	public int getNTrackSpots(int channelIdx, int frameIdx, int sliceIdx) {
		int numberOfTrackSpots	= 0;
		if (arrayInitilized() && withinBounds(channelIdx, frameIdx, sliceIdx)) {
			numberOfTrackSpots += this.trackspots[channelIdx][frameIdx][sliceIdx].size();
		}
		return numberOfTrackSpots;
	}

	public int getNSlices() {
		if (arrayInitilized()) {
			// Reads the first channel and frame, so this throws if the grid is non-null but has
			// zero channels or frames.
			return this.trackspots[0][0].length;
		} else {
			return 0;
		}
	}

	public int getNFrames() {
		if (arrayInitilized()) {
			return this.trackspots[0].length;
		} else {
			return 0;
		}
	}

	public int getNChannels() {
		if (arrayInitilized()) {
			return this.trackspots.length;
		} else {
			return 0;
		}
	}

	//Return the reference to the particles
	private ArrayList<FNTDtrackSpot> getTrackSpots(int channelIdx, int frameIdx, int sliceIdx) {
		// Returns the live list, not a copy, so callers change the stored spots directly.
		// Out-of-range indices give null.
		if (arrayInitilized() && withinBounds(channelIdx, frameIdx, sliceIdx)) {
			return this.trackspots[channelIdx][frameIdx][sliceIdx];
		} else {
			return null;
		}
	}

	/**
	 * Pairs the tracks with their track numbers in matching order, so one scan can return both.
	 */
	private class TrackReturnValues {
		ArrayList<FNTDtrack>	tracks		= new ArrayList<FNTDtrack>();
		ArrayList<Integer>	trackNos	= new ArrayList<Integer>();
	}

	/**
	 * Walks slices in order and groups spots by trackNo. A new track is created the first time a
	 * number is seen, and later spots with that number are appended, so each track lists its spots
	 * in slice order.
	 */
	private TrackReturnValues toTracks(int channelIdx, int frameIdx) {
		TrackReturnValues trv = new TrackReturnValues();
		for (int sliceIdx = 0; sliceIdx < this.getNSlices(); sliceIdx++) {
			for (FNTDtrackSpot p : this.trackspots[channelIdx][frameIdx][sliceIdx]) {
				if (p.trackNo > 0) {
					if (!trv.trackNos.contains(p.trackNo)) {
						trv.trackNos.add(p.trackNo);
						trv.tracks.add(new FNTDtrack(p.trackNo));
					}
					// indexOf makes this scan quadratic in the number of distinct tracks. Its
					// position matches tracks because both lists grow together.
					trv.tracks.get(trv.trackNos.indexOf(p.trackNo)).addParticle(p);
				}
			}
		}
		return trv;
	}

	/**
	 * Every call rebuilds the tracks from scratch. Track objects from separate calls are not the
	 * same objects.
	 */
	public ArrayList<FNTDtrack> getTracks(int channelIdx, int frameIdx) {
		TrackReturnValues trv = this.toTracks(channelIdx, frameIdx);
		return trv.tracks;
	}

	public int getNTracks() {
		int totalNumberOfTracks	= 0;
		if (arrayInitilized()) {
			for (int channelIdx = 0; channelIdx < this.getNChannels(); channelIdx++) {
				for (int frameIdx = 0; frameIdx < this.getNFrames(); frameIdx++) {
					totalNumberOfTracks += this.getNTracks(channelIdx, frameIdx);
				}
			}
		}
		return totalNumberOfTracks;
	}

	public int getNTracks(int channelIdx, int frameIdx) {
		TrackReturnValues trv = this.toTracks(channelIdx, frameIdx);
		return trv.tracks.size();
	}

	/**
	 * The order matches getTracks for the same channel and frame, because both come from the same
	 * deterministic scan.
	 */
	public ArrayList<Integer> getTrackNos(int channelIdx, int frameIdx) {
		TrackReturnValues trv = this.toTracks(channelIdx, frameIdx);
		return trv.trackNos;
	}

	//find the Roi's for each slice, frame and channel.
	@SuppressWarnings("rawtypes")
	public ArrayList[][][] toROIs(double radius){
		// Returns one list of ROIs per grid cell. Each list has one entry per spot, in the same
		// order as the spots.
		if (!this.arrayInitilized()) {
			return null;
		}
		int nSlices		= this.getNSlices();
		int nFrames		= this.getNFrames();
		int nChannels	= this.getNChannels();

		ArrayList[][][] rois	= new ArrayList[nChannels][nFrames][nSlices];

		for (int channelIdx = 0; channelIdx < nChannels; channelIdx++){
			for (int frameIdx = 0; frameIdx < nFrames; frameIdx++){
				for (int sliceIdx = 0; sliceIdx < nSlices; sliceIdx++){
					rois[channelIdx][frameIdx][sliceIdx] 	= this.toROIs(channelIdx, frameIdx, sliceIdx, radius);
				}
			}
		}

		return rois;
	}

	//to find Roi's for a specified slice, frame and channel
	public ArrayList<Roi> toROIs(int channelIdx, int frameIdx, int sliceIdx, double radius) {
		ArrayList<Roi> rois	= new ArrayList<Roi>();

		if (arrayInitilized() && withinBounds(channelIdx, frameIdx, sliceIdx)) {
			ArrayList<FNTDtrackSpot> pp	= this.getTrackSpots(channelIdx, frameIdx, sliceIdx);
			for (int n = 0; n < pp.size(); n++) {
				FNTDtrackSpot p	= pp.get(n);
				double x		= p.iX;
				double y		= p.iY;
				// A spot exactly at (0,0) gets an empty ROI instead of being skipped. This keeps
				// ROI index n aligned with spot index n, which PropertiesUnit relies on when it
				// writes row n.
				if ((x != 0) || (y != 0)) {
					// Draws a circle of the given radius centered on the spot, through its
					// bounding box with its corner at (x - radius, y - radius) and sides of 2 *
					// radius.
					rois.add( new OvalRoi(x - radius, y - radius, 2 * radius, 2 * radius));
				}
				else {
					rois.add( new OvalRoi(0, 0,  0,  0));
				}
			}
		}
		return rois;
	}

	/**
	 * Computes the property columns for the spots of one channel, frame and slice cell. setLatch
	 * must be called before run, because run ends by counting down the latch.
	 */
	public class PropertiesUnit implements Runnable {

		private final int				channelIdx;
		private final int				frameIdx;
		private final int				sliceIdx;
		private final FNTDtrackSpots	ft;
		private final FNTDoptions 		fo;
		private ImageProcessor			ip				= null;
		private final boolean			doGaussFits;
		private final boolean			gaussWithOffset;
		private CountDownLatch			latch;

		//this is the resulting array
		double[][] curProperties	= null;

		//Default constructor to set up all the variables.
		public PropertiesUnit(int orgChannelIdx, int orgFrameIdx,
				int orgSliceIdx, ImageProcessor orgIp, FNTDtrackSpots orgFt,
				FNTDoptions orgFo, boolean orgDoGaussFits, boolean orgGaussWithOffset) {
			this.channelIdx				= orgChannelIdx;
			this.frameIdx				= orgFrameIdx;
			this.sliceIdx				= orgSliceIdx;
			// The image's position is moved for every cell before the units run. Duplicating
			// copies this plane's pixels now, and gives each unit its own processor to set ROIs
			// on.
			if (orgIp != null) {
				this.ip	= orgIp.duplicate();
			}
			else {
				this.ip	= null;
			}
			this.ft						= orgFt;
			this.fo						= orgFo;
			this.doGaussFits			= orgDoGaussFits;
			this.gaussWithOffset		= orgGaussWithOffset;

			// The table is sized from the spot count at construction time, so the spot list must
			// not grow before run.
			this.curProperties			= new double[NCOLS_TOTAL][FNTDtrackSpots.this.getNTrackSpots(channelIdx, frameIdx, sliceIdx)];
		}

		public double[][] getResultingProperties() {
			return this.curProperties;		
		}

		public void setLatch(CountDownLatch latch) {
			this.latch	= latch;			
		}

		@Override
		public void run() {

			// The first pass fills the general columns for every spot, with or without an image.
			// The channel, frame, slice and spot numbers are stored 1-based.
			int trackspotIdx							= 0;
			ArrayList<FNTDtrackSpot> pp				= FNTDtrackSpots.this.getTrackSpots(this.channelIdx, this.frameIdx, this.sliceIdx);

			for (int l = 0; l < pp.size(); l++) {
				FNTDtrackSpot p						= pp.get(l);
				this.curProperties[CHANNEL_NO]		[trackspotIdx]	= p.channelIdx + 1;
				this.curProperties[FRAME_NO]		[trackspotIdx]	= p.frameIdx + 1;
				this.curProperties[SLICE_NO]		[trackspotIdx]	= p.sliceIdx + 1;
				this.curProperties[TRACK_NO]		[trackspotIdx]	= p.trackNo;
				this.curProperties[TRACKSPOT_NO]	[trackspotIdx]	= p.trackSpotIdx + 1;
				this.curProperties[BELOW_DIST]		[trackspotIdx]	= p.belowCriticalDistance;
				this.curProperties[FILTERED_TRACK]	[trackspotIdx]	= p.filteredTrack;
				this.curProperties[IN_VALID_TRACK]	[trackspotIdx]	= p.isInValidTrack() ? 1 : 0;
				this.curProperties[X]				[trackspotIdx]	= p.iX;
				this.curProperties[Y]				[trackspotIdx]	= p.iY;
				this.curProperties[M0]				[trackspotIdx]	= p.m0;
				this.curProperties[M2]				[trackspotIdx]	= p.m2;
				this.curProperties[NP]				[trackspotIdx]	= p.nonParticleDiscriminationScore;
				this.curProperties[N_CHANNELS]		[trackspotIdx]	= FNTDtrackSpots.this.getNChannels();
				this.curProperties[N_FRAMES]		[trackspotIdx]	= FNTDtrackSpots.this.getNFrames();
				this.curProperties[N_SLICES]		[trackspotIdx]	= FNTDtrackSpots.this.getNSlices();
				// Records 2 when the first slice is removed by the options, and 1 otherwise.
				this.curProperties[FIRST_SLICE_NO]  [trackspotIdx]  = (this.fo.processingOptions.removeFirstSlice) ? 2 : 1;
				
				trackspotIdx++;
			}

			// Without an image, all image-derived columns stay 0.0. The per-cell counter is reset
			// because ROI l belongs to spot l.
			if (this.ip != null) {
				trackspotIdx									= 0;
				ArrayList<Roi> rois							= FNTDtrackSpots.this.toROIs(this.channelIdx, this.frameIdx, this.sliceIdx, this.fo.processingOptions.evaluationRadius);
				int nFits									= 0;
				int nFitFails								= 0;
				if (!rois.isEmpty()) {
					for (int l = 0; l < rois.size(); l++) {							//all rois of one slice
						Roi roi								= rois.get(l);
						this.ip.setRoi(roi);
						// Stores the width and height of the whole image, not of the ROI.
						this.curProperties[N_PIXELS_X]	[trackspotIdx]	= this.ip.getWidth();
						this.curProperties[N_PIXELS_Y]	[trackspotIdx]	= this.ip.getHeight();
						// With a ROI set, the statistics cover only pixels inside it. SUM briefly
						// holds the mean until it is multiplied by the area below.
						ImageStatistics imageStatistics 	= ip.getStatistics();
						this.curProperties[SUM]			[trackspotIdx]	= imageStatistics.mean;
						this.curProperties[MAX]			[trackspotIdx]	= imageStatistics.max;
						this.curProperties[MIN]			[trackspotIdx]	= imageStatistics.min;
						Rectangle r							= roi.getBounds();
						// Reads the pixel at the rounded center of the ROI's bounding box, which
						// is close to the spot's own position.
						int[] center						= {(int)Math.round(r.getCenterX()), (int)Math.round(r.getCenterY())};
						this.curProperties[CENTER]		[trackspotIdx]	= this.ip.getPixelValue(center[0], center[1]);
						this.curProperties[AREA]		[trackspotIdx]	= imageStatistics.area;
						// Turns the mean into a total: mean times area. For example, a mean of 12
						// over 50 pixels gives 600.
						this.curProperties[SUM]		[trackspotIdx]	= this.curProperties[SUM][trackspotIdx] * this.curProperties[AREA][trackspotIdx];

						ImageProcessor mask					= roi.getMask();
						ArrayList<Double> xFitList			= new ArrayList<Double>();
						ArrayList<Double> yFitList			= new ArrayList<Double>();
						ArrayList<Double> valueFitList		= new ArrayList<Double>();
						// Moments are taken over the mask pixels that fall inside the image. M00
						// is the summed intensity, and M10 and M01 are intensity-weighted
						// coordinate sums.
						double M00 = 0.0; double M10 = 0.0; double M01 = 0.0; double m11 = 0.0; double m20 = 0.0; double m02 = 0.0;
						for (int m = 0; m < r.height; m++) {
							for (int n = 0; n < r.width; n++) {
								if (mask.getPixel(m, n) != 0) {
									if ((m + r.x >= 0) && (m + r.x < this.ip.getWidth()) && (n + r.y >= 0) && (n + r.y < this.ip.getHeight())) { 
										xFitList.add		((double) m + r.x);
										yFitList.add		((double) n + r.y);
										valueFitList.add	((double) this.ip.getPixelValue(m + r.x, n + r.y));
										int idx = valueFitList.size()-1;
										M00 	+= valueFitList.get	(idx);
										M10		+= xFitList.get	(idx)*valueFitList.get(idx);
										M01		+= yFitList.get	(idx)*valueFitList.get(idx);
									}
								}
							}
						}
						// Dividing by the summed intensity gives the intensity-weighted centroid.
						M10 /= M00;
						M01	/= M00;
						this.curProperties[X0][trackspotIdx]	= M10;
						this.curProperties[Y0][trackspotIdx]	= M01;
						// The second pass uses the centroid to form central moments. Their square
						// roots give the spot widths, and m11 gives the x-y covariance.
						for (int m = 0; m < xFitList.size(); m++) {
							m11 	+= (xFitList.get(m) - M10) * (yFitList.get(m) - M01) * valueFitList.get(m);
							m20 	+= (xFitList.get(m) - M10) * (xFitList.get(m) - M10) * valueFitList.get(m);
							m02 	+= (yFitList.get(m) - M01) * (yFitList.get(m) - M01) * valueFitList.get(m);
						}
						m20 /= M00;
						m02 /= M00;
						m11 /= M00;
						this.curProperties[WX][trackspotIdx]	= sqrt(m20);
						this.curProperties[WY][trackspotIdx]	= sqrt(m02);
						this.curProperties[COVXY][trackspotIdx]	= m11;

						//Gaussian fit:
						if (xFitList.size() >= 6 && doGaussFits) {
							nFits++;
							boolean gauss1D	= false;						
							if (gauss1D) {
								Gauss1Dfit gauss1Dfit			= new Gauss1Dfit(xFitList, yFitList, this.curProperties[X0][trackspotIdx], this.curProperties[Y0][trackspotIdx], valueFitList, this.gaussWithOffset);
								double sigma_approx				= sqrt(this.curProperties[WX][trackspotIdx] * this.curProperties[WY][trackspotIdx]);
								double amp_approx				= this.curProperties[MAX][trackspotIdx];
								gauss1Dfit.doFit(amp_approx, sigma_approx, 0.0);
								this.curProperties[GAUSS_VOL]		[trackspotIdx]	= gauss1Dfit.vol;
								this.curProperties[GAUSS_X0]		[trackspotIdx]	= gauss1Dfit.x0;
								this.curProperties[GAUSS_Y0]		[trackspotIdx]	= gauss1Dfit.y0;
								this.curProperties[GAUSS_WX]		[trackspotIdx]	= gauss1Dfit.sigmaX;
								this.curProperties[GAUSS_WY]		[trackspotIdx]	= gauss1Dfit.sigmaY;
								this.curProperties[GAUSS_OFFSET]	[trackspotIdx]	= gauss1Dfit.offset;
								this.curProperties[GAUSS_AMP]		[trackspotIdx]	= gauss1Dfit.amp;
								this.curProperties[GAUSS_VOLOFF]	[trackspotIdx]	= this.curProperties[GAUSS_OFFSET][trackspotIdx] * this.curProperties[AREA][trackspotIdx];
							}
							else {
								double[] x						= new double[xFitList.size()];
								double[] y						= new double[yFitList.size()];
								double[] value					= new double[valueFitList.size()];
								for (int i = 0; i < x.length; i++) {
									x[i]		= xFitList.get(i);
									y[i]		= yFitList.get(i);
									value[i]	= valueFitList.get(i);
								}
								int[] optimParam					= new int[]{1000, 1000};
								double[] initParams					= new double[6];
								// Starts the fit from the volume of a Gaussian whose peak equals
								// MAX and whose widths equal the moment widths. For example, MAX
								// 100 with wx = wy = 1.5 gives a start volume of about 1413.7. The
								// fit starts with a zero offset.
								initParams[0]						= this.curProperties[MAX][trackspotIdx] * 2 * PI * this.curProperties[WX][trackspotIdx] * this.curProperties[WY][trackspotIdx];
								initParams[1]						= this.curProperties[X0][trackspotIdx];
								initParams[2]						= this.curProperties[Y0][trackspotIdx];
								initParams[3]						= this.curProperties[WX][trackspotIdx];
								initParams[4]						= this.curProperties[WY][trackspotIdx];
								initParams[5]						= 0.0;
								RealVector bestParam				= null;		
								TwoDGaussian tdg					= new TwoDGaussian(x, y, value, initParams, optimParam, this.gaussWithOffset);
								LeastSquaresOptimizer.Optimum opt	= null;
								// A failed fit is counted, and all six parameters are set to
								// GAUSS_FIT_FAILED, so the columns below are still written.
								try {
									opt								= tdg.doFit();
									bestParam						= opt.getPoint();
								} catch (MaxCountExceededException e) {
									nFitFails++;
									bestParam						= new ArrayRealVector(6);
									bestParam.setEntry(0, GAUSS_FIT_FAILED);
									bestParam.setEntry(1, GAUSS_FIT_FAILED);
									bestParam.setEntry(2, GAUSS_FIT_FAILED);
									bestParam.setEntry(3, GAUSS_FIT_FAILED);
									bestParam.setEntry(4, GAUSS_FIT_FAILED);									
									bestParam.setEntry(5, GAUSS_FIT_FAILED);															 				
								} catch (ConvergenceException e) {
									nFitFails++;
									bestParam						= new ArrayRealVector(6);
									bestParam.setEntry(0, GAUSS_FIT_FAILED);
									bestParam.setEntry(1, GAUSS_FIT_FAILED);
									bestParam.setEntry(2, GAUSS_FIT_FAILED);
									bestParam.setEntry(3, GAUSS_FIT_FAILED);
									bestParam.setEntry(4, GAUSS_FIT_FAILED);									
									bestParam.setEntry(5, GAUSS_FIT_FAILED);															 				
								}								
								this.curProperties[GAUSS_VOL]		[trackspotIdx]	= bestParam.getEntry(0);
								this.curProperties[GAUSS_X0]		[trackspotIdx]	= bestParam.getEntry(1);
								this.curProperties[GAUSS_Y0]		[trackspotIdx]	= bestParam.getEntry(2);
								// Widths are stored as absolute values because the fit can return
								// a negative sigma. After a failure, both widths therefore read 1,
								// not -1.
								this.curProperties[GAUSS_WX]		[trackspotIdx]	= abs(bestParam.getEntry(3));
								this.curProperties[GAUSS_WY]		[trackspotIdx]	= abs(bestParam.getEntry(4));
								this.curProperties[GAUSS_OFFSET]	[trackspotIdx]	= bestParam.getEntry(5);
								// Converts the fitted volume back to a peak height: vol /
								// (2π·wx·wy). After a failure this gives -1/(2π), about -0.159,
								// and GAUSS_VOLOFF gives minus the area.
								this.curProperties[GAUSS_AMP]		[trackspotIdx]	= this.curProperties[GAUSS_VOL][trackspotIdx] / (2 * PI * this.curProperties[GAUSS_WX][trackspotIdx] * this.curProperties[GAUSS_WY][trackspotIdx]);
								this.curProperties[GAUSS_VOLOFF]	[trackspotIdx]	= this.curProperties[GAUSS_OFFSET][trackspotIdx] * this.curProperties[AREA][trackspotIdx];
							}
						}
						else {
							// Without a fit, all Gaussian columns are 0.0. This can be told apart
							// from a failed fit, whose raw parameters are -1.
							this.curProperties[GAUSS_VOL]		[trackspotIdx]	= 0.0;
							this.curProperties[GAUSS_X0]		[trackspotIdx]	= 0.0;
							this.curProperties[GAUSS_Y0]		[trackspotIdx]	= 0.0;
							this.curProperties[GAUSS_WX]		[trackspotIdx]	= 0.0;
							this.curProperties[GAUSS_WY]		[trackspotIdx]	= 0.0;
							this.curProperties[GAUSS_OFFSET]	[trackspotIdx]	= 0.0;
							this.curProperties[GAUSS_AMP]		[trackspotIdx]	= 0.0;
							this.curProperties[GAUSS_VOLOFF]	[trackspotIdx]	= 0.0;														
						}
						trackspotIdx++;
					}
					// Warns only when fits were attempted in this cell and some of them failed.
					if (nFits > 0 && nFitFails > 0) {
						FNTDoutput.warning		("Warning: " + nFitFails + " out of " + nFits + " Gaussian fit failed for frame.");
					}
				}
			}
			FNTDoutput.message("Properties done for (C " + (this.channelIdx + 1) + " | F " + (this.frameIdx + 1) + " | S " + (this.sliceIdx + 1) + ")."); 
			// Must be the last step, because getProperties collects the results once every unit
			// has counted down.
			this.latch.countDown();
		}
	}

	//threading PropertiesUnits if parallel == true!
	public double[][]	getProperties(FNTDoptions options, ImagePlus img, boolean doGaussFits, boolean gaussWithOffset) throws InterruptedException  {
		double[][] properties			= null;
		if (arrayInitilized()) {
			int nFrames					= this.getNFrames();
			int nChannels				= this.getNChannels();
			int nSlices					= this.getNSlices();
			// Each grid cell is one unit of work. The fixed pool has one thread per cell, so all
			// cells may run at once.
			int totalSlices				= nFrames * nChannels * nSlices;
			double[][][] allResultingProperties 	= new double[nFrames * nChannels * nSlices][][];
			boolean parallel			= true;

			if (parallel) {
				ExecutorService exec	= Executors.newFixedThreadPool(totalSlices);
				CountDownLatch latch	= new CountDownLatch(totalSlices);
				PropertiesUnit[] runnables=	new PropertiesUnit[totalSlices];
				int rIndex				= 0;
				for (int channelIdx = 0; channelIdx < nChannels; channelIdx++){
					for (int frameIdx = 0; frameIdx < nFrames; frameIdx++){
						for (int sliceIdx = 0; sliceIdx < nSlices; sliceIdx++){
							ImageProcessor ip	= null;
							if (img != null) {
								// ImagePlus positions are 1-based and ordered channel, slice,
								// frame, while the grid is indexed channel, frame, slice.
								img.setPosition(channelIdx+1, sliceIdx+1, frameIdx+1);
								ip				= img.getProcessor();
							}
							runnables[rIndex++] 		= new PropertiesUnit(channelIdx, frameIdx, sliceIdx, ip, this, options, doGaussFits, gaussWithOffset);
						}
					}
				}
				FNTDoutput fp		= new FNTDoutput();
				// The progress thread receives the latch and the cell count before any unit is
				// started.
				fp.startProgressThread(latch, totalSlices);
				for(PropertiesUnit r: runnables){
					r.setLatch(latch);
					exec.execute(r);
				}

				// Blocks until every unit has counted down. Only then are the result arrays
				// complete and safe to read.
				latch.await();
				exec.shutdown();

				fp.stopProgressThread();

				// Reuses the same channel, frame, slice loop order as the construction loop, so
				// runnables[rIndex] belongs to the same cell as before.
				rIndex								= 0;
				for (int i = 0; i < nChannels; i++) {
					for (int j = 0; j < nFrames; j++) {
						for (int k = 0; k < nSlices; k++) {
							allResultingProperties[rIndex]	= runnables[rIndex++].getResultingProperties();	
						}				
					}
				}
			}
			else {
				int rIndex				= 0;
				for (int channelIdx = 0; channelIdx < nChannels; channelIdx++){
					for (int frameIdx = 0; frameIdx < nFrames; frameIdx++){
						for (int sliceIdx = 0; sliceIdx < nSlices; sliceIdx++){
							Executor exec	= Executors.newSingleThreadExecutor();
							ImageProcessor ip	= null;
							if (img != null) {
								img.setPosition(channelIdx+1, sliceIdx+1, frameIdx+1);
								ip				= img.getProcessor();
							}
							PropertiesUnit runnable		= new PropertiesUnit(channelIdx, frameIdx, sliceIdx, ip, this, options, doGaussFits, gaussWithOffset);
							CountDownLatch latch		= new CountDownLatch(1);
							runnable.setLatch(latch);
							exec.execute(runnable);
							latch.await();
							allResultingProperties[rIndex++]	= runnable.getResultingProperties();	
						}
					}
				}
			}

			// Column 0 of each cell's table has one entry per spot, so its length is that cell's
			// spot count.
			int[] arrayLengths		= new int[allResultingProperties.length];
			int totalLength			= 0;
			for (int i = 0; i < allResultingProperties.length; i++) {
				arrayLengths[i]		= allResultingProperties[i][0].length;
				totalLength			+= arrayLengths[i];
			}

			// All cell tables have NCOLS_TOTAL rows, so the first cell's row count sets the row
			// count of the combined table.
			properties			= new double[allResultingProperties[0].length][totalLength];
			int arrayIdx				= 0;
			for (int i = 0; i < allResultingProperties.length; i++) {
				// Appends each cell's block of spots at offset arrayIdx. For example, cells with
				// 3, 0 and 5 spots give a total of 8, placed at offsets 0, 3 and 3.
				ArrayCalc.copy2DArrayByRow(allResultingProperties[i], 0, arrayLengths[i], properties, arrayIdx);
				arrayIdx += arrayLengths[i];
			}
		}

		return properties;
	}

}
