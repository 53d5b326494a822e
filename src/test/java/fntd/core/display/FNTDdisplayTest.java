package fntd.core.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import fntd.core.misc.AverageIntensityImage;
import fntd.core.options.FNTDoptions;
import fntd.core.tracking.FNTDtrackSpot;
import fntd.core.tracking.FNTDtrackSpots;

import ij.IJ;
import ij.ImagePlus;

import java.util.ArrayList;

import org.junit.Test;

public class FNTDdisplayTest {

	/** 1 channel, 2 frames, 2 slices: a spot of a valid track in frame 1 slice 2, a filtered one in frame 2 slice 1. */
	@SuppressWarnings("unchecked")
	private static FNTDtrackSpots twoSpots() {
		FNTDtrackSpots ft = new FNTDtrackSpots();
		// Trackspots are indexed [channel][frame][slice], zero-based, so [0][0][1] is frame 1,
		// slice 2 and [0][1][0] is frame 2, slice 1.
		ft.trackspots = new ArrayList[1][2][2];
		for (int f = 0; f < 2; f++) {
			for (int s = 0; s < 2; s++) {
				ft.trackspots[0][f][s] = new ArrayList<FNTDtrackSpot>();
			}
		}
		FNTDtrackSpot valid = new FNTDtrackSpot(0, 1, 0, FNTDtrackSpot.FILTERED_TRACK_NO, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0);
		FNTDtrackSpot filtered = new FNTDtrackSpot(0, 2, 0, FNTDtrackSpot.FILTERED_TRACK_MAX_SLICES, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0);
		ft.trackspots[0][0][1].add(valid);
		ft.trackspots[0][1][0].add(filtered);
		return ft;
	}

	/** Number of {green, red} pixels drawn on the plane (c, z, t). */
	private static int[] drawn(ImagePlus imp, int c, int z, int t) {
		imp.setPosition(c, z, t);
		int[] counts = new int[2];
		// Flattening renders the overlay into an RGB copy, so each pixel is a packed int; the
		// source image stays black.
		for (int p : (int[]) imp.flatten().getProcessor().getPixels()) {
			// A pixel counts as green or red but never both, because each test needs the other
			// channel below 50.
			int r = (p >> 16) & 255, g = (p >> 8) & 255;
			if (g > 100 && r < 50) counts[0]++;
			if (r > 100 && g < 50) counts[1]++;
		}
		return counts;
	}

	@Test
	public void trackspotsAreCircledOnTheirOwnPlaneValidTellsFromFiltered() throws Exception {
		FNTDoptions fo = new FNTDoptions(false);
		fo.trackerOptions.rad = 3;
		ImagePlus imp = IJ.createImage("net", "32-bit black", 30, 30, 1, 2, 2);
		new FNTDdisplay(imp, twoSpots(), fo);
		int[] none = {0, 0};
		assertArrayEquals(none, drawn(imp, 1, 1, 1));
		int[] green = drawn(imp, 1, 2, 1);
		assertArrayEquals(new int[] {green[0], 0}, green);
		assertArrayEquals(none, drawn(imp, 1, 2, 2));
		int[] red = drawn(imp, 1, 1, 2);
		assertArrayEquals(new int[] {0, red[1]}, red);
		// Both circles use the same radius, so they must cover the same number of pixels; a zero
		// count would mean nothing was drawn.
		if (green[0] == 0 || red[1] != green[0]) throw new AssertionError("circles " + green[0] + " / " + red[1]);

		// the average intensity image has one plane per frame: all slices of a frame on it
		ImagePlus avg = AverageIntensityImage.getImage(imp);
		// Each frame is now a single plane, so frame 1 shows the green circle from slice 2 and
		// frame 2 shows the red one from slice 1.
		new FNTDdisplay(avg, twoSpots(), fo, false, true);
		assertArrayEquals(green, drawn(avg, 1, 1, 1));
		assertArrayEquals(red, drawn(avg, 1, 2, 1));

		// no trackspots (yet): no overlay
		ImagePlus plain = IJ.createImage("avg", "32-bit black", 30, 30, 1, 2, 1);
		// Null trackspots must leave the image without any overlay.
		new FNTDdisplay(plain, null, fo, false, true);
		assertNull(plain.getOverlay());
	}
}
