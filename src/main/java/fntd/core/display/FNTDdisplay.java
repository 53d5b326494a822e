package fntd.core.display;

import fntd.core.options.FNTDoptions;
import fntd.core.tracking.FNTDtrackSpot;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.TrackspotResults;

import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Displays an FNTD image with its trackspots as an overlay. Each trackspot is marked by a circle
 * of the tracker radius at its own slice, frame and channel. Trackspots in valid tracks are drawn
 * in green, all others (filtered or not linked) in red.
 */
public class FNTDdisplay {
	public static final Color VALID_COLOR		= Color.GREEN;
	public static final Color FILTERED_COLOR	= Color.RED;

	private final ImagePlus imp;
	private final FNTDtrackSpots ft;
	private final FNTDoptions fo;
	private TrackspotResults results = null;

	// draw a trackspot only on the plane of its own slice
	private final boolean bySlice;
	// the image holds one plane per frame along its slice axis (average intensity image)
	private final boolean framesAsSlices;

	/**
	 * Display of an image without trackspots.
	 * @param imp Image to display.
	 */
	public FNTDdisplay(ImagePlus imp) throws InterruptedException {
		this(imp, null, null);
	}

	/**
	 * Display of an image with its trackspots, each drawn at its own slice, frame and channel.
	 * @param imp Image the trackspots were found on.
	 * @param ft Trackspots (may be null: no overlay).
	 * @param fo Options (tracker radius).
	 */
	public FNTDdisplay(ImagePlus imp, FNTDtrackSpots ft, FNTDoptions fo) throws InterruptedException {
		this(imp, ft, fo, true, false);
	}

	/**
	 * @param imp Image to display.
	 * @param ft Trackspots (may be null: no overlay).
	 * @param fo Options (tracker radius).
	 * @param bySlice If false, the trackspots of all slices are drawn on the same plane.
	 * @param framesAsSlices If true, the image has one plane per frame along its slice axis, as the average intensity image.
	 */
	public FNTDdisplay(ImagePlus imp, FNTDtrackSpots ft, FNTDoptions fo, boolean bySlice, boolean framesAsSlices) throws InterruptedException {
		this.imp = imp;
		this.ft = ft;
		this.fo = fo;
		this.bySlice = bySlice;
		this.framesAsSlices = framesAsSlices;
		if (ft != null) {
			updateAndDrawOverlay();
		}
	}

	/**
	 * Draw the trackspots from a results table instead of the trackspots object.
	 * @param results Trackspot results.
	 */
	public void setTrackspotResults(TrackspotResults results) {
		this.results = results;
	}

	/**
	 * (Re)builds the overlay from the trackspots (or the results table) and redraws the image.
	 */
	public void updateAndDrawOverlay() {
		if (results != null) {
			imp.setOverlay(getOverlay(results));
		}
		else if (ft != null) {
			imp.setOverlay(getOverlay(ft));
		}
		imp.updateAndDraw();
	}

	/**
	 * Shows the image (if not shown yet) with its overlay.
	 */
	public void show() {
		imp.show();
		imp.updateAndDraw();
	}

	private Overlay getOverlay(FNTDtrackSpots ft) {
		Overlay overlay = new Overlay();
		for (int channelIdx = 0; channelIdx < ft.getNChannels(); channelIdx++) {
			for (int frameIdx = 0; frameIdx < ft.getNFrames(); frameIdx++) {
				for (int sliceIdx = 0; sliceIdx < ft.getNSlices(); sliceIdx++) {
					ArrayList<Roi> rois = ft.toROIs(channelIdx, frameIdx, sliceIdx, fo.trackerOptions.rad);
					for (int n = 0; n < rois.size(); n++) {
						FNTDtrackSpot p = ft.trackspots[channelIdx][frameIdx][sliceIdx].get(n);
						addRoi(overlay, rois.get(n), channelIdx, frameIdx, sliceIdx, p.isInValidTrack());
					}
				}
			}
		}
		return overlay;
	}

	private Overlay getOverlay(TrackspotResults results) {
		Overlay overlay = new Overlay();
		double[][] res = results.getResults();
		double radius = fo.trackerOptions.rad;
		for (int i = 0; i < res[0].length; i++) {
			Roi roi = new OvalRoi(res[FNTDtrackSpots.X][i] - radius, res[FNTDtrackSpots.Y][i] - radius, 2 * radius, 2 * radius);
			addRoi(overlay, roi, (int) res[FNTDtrackSpots.CHANNEL_NO][i] - 1, (int) res[FNTDtrackSpots.FRAME_NO][i] - 1,
					(int) res[FNTDtrackSpots.SLICE_NO][i] - 1, res[FNTDtrackSpots.IN_VALID_TRACK][i] == 1);
		}
		return overlay;
	}

	private void addRoi(Overlay overlay, Roi roi, int channelIdx, int frameIdx, int sliceIdx, boolean valid) {
		int slice = bySlice ? sliceIdx + 1 : 0;
		int frame = frameIdx + 1;
		if (framesAsSlices) {
			slice = frame;
			frame = 1;
		}
		if (imp.isHyperStack() || imp.getNChannels() > 1 || slice == 0) {
			roi.setPosition(channelIdx + 1, slice, frame);
		}
		else {
			// a plain stack: one position along the stack
			roi.setPosition(imp.getStackIndex(channelIdx + 1, slice, frame));
		}
		roi.setStrokeColor(valid ? VALID_COLOR : FILTERED_COLOR);
		overlay.add(roi);
	}
}
