/*
 * Runs the whole workflow on a synthetic stack with two tracks, then calls
 * KouwenbergLinker.linkParticles directly on spots placed by hand, and finally calls
 * reLinkTrajectories to join a track broken by a long step. The spots helper builds a one-channel,
 * one-frame FNTDtrackSpots from the x, y pairs of each slice. trackNos writes the track number of
 * every spot, with the slices separated by spaces. Linking writes track numbers and previous/next
 * links into the spot objects. The relink calls therefore depend on the state left by the
 * preceding linkParticles call on the same arrays.
 */
package fntd.core.tracking;

import static org.junit.Assert.assertEquals;

import fntd.core.FNTDworkflow;
import fntd.core.options.FNTDoptions;
import fntd.core.options.LinkerOptions;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

import java.util.ArrayList;

import org.junit.Test;

public class KouwenbergLinkerTest {

	@Test
	public void workflowLinksFitsAndLeavesCloseSpotsOutOfTrackIntensity() throws Exception {
		// tracks A (10+2s, 10) and B (32-2s, 13) of Gaussian spots (sigma 1.2, dimmer with depth), 3.6 px apart in slice 5
		ImageStack is = new ImageStack(42, 24);
		// The amplitude 1000 * (1 - 0.1 s) falls from 1000 in slice 0 to 500 in slice 5, on a
		// background of 100.
		for (int s = 0; s < 6; s++) {
			FloatProcessor fp = new FloatProcessor(42, 24);
			for (int i = 0; i < 42 * 24; i++) {
				double v = 100;
				// In slice 5, A sits at x 20 and B at x 22, 3 px apart in y, so they are sqrt(4 +
				// 9) ≈ 3.6 px apart, which is under criticalDistance 4.
				for (double[] c : new double[][]{{10 + 2 * s, 10}, {32 - 2 * s, 13}}) {
					// i % 42 and i / 42 give the x and y of index i in the row-major image, which
					// is 42 px wide.
					double dx = i % 42 - c[0], dy = i / 42 - c[1];
					v += 1000 * (1 - 0.1 * s) * Math.exp(-(dx * dx + dy * dy) / (2 * 1.2 * 1.2));
				}
				fp.setf(i, (float) v);
			}
			is.addSlice(fp);
		}
		FNTDoptions fo = new FNTDoptions(false);
		fo.correctionOptions.correctionBackground = "None";
		fo.processingOptions.amplitudeMethod = "Gauss.amplitude";
		fo.processingOptions.criticalDistance = 4;
		fo.trackerOptions.rad = 2;
		FNTDworkflow wf = new FNTDworkflow(fo, new ImagePlus("two tracks", is));
		wf.run();
		double[][] spots = wf.getTrackspotResults().getResults();
		// Two tracks of six slices give 12 spots.
		assertEquals(12, spots[0].length);
		for (int i = 0; i < 12; i++) {
			// The slice number column counts from 1, so subtracting 1 gives s.
			int s = (int) spots[FNTDtrackSpots.SLICE_NO][i] - 1;
			// A covers x 10 to 20 and B covers x 22 to 32, so x < 21 tells them apart.
			boolean a = spots[TrackspotResults.X_C][i] < 21;
			// Position and width are checked only in slices 0 to 4, because in slice 5 the two
			// spots overlap at 3.6 px apart.
			if (s < 5) {
				assertEquals(a ? 10 + 2 * s : 32 - 2 * s, spots[TrackspotResults.X_C][i], 1e-3);
				assertEquals(1.2, spots[TrackspotResults.WIDTH][i], 0.02);
			}
			// Only the slice 5 pair, closer than criticalDistance, is flagged as below the
			// distance.
			assertEquals(s == 5 ? 1 : 0, spots[FNTDtrackSpots.BELOW_DIST][i], 0);
		}
		TrackResults tracks = wf.getTrackResults();
		assertEquals(2, tracks.getNTracks());
		// mean of slices 0..4: amplitude 1000 * (1 - 0.1 s) + 100
		double[][] p = tracks.getProperties();
		for (int t = 0; t < 2; t++) {
			// Both tracks still count six trackspots, including slice 5.
			assertEquals(6, p[TrackResults.NO_TRACKSPOTS][t], 0);
			double start = p[TrackResults.X_START_PX][t];
			// The track moves 2 px per slice over five steps, so its end lies 10 px from its
			// start.
			assertEquals(start < 21 ? start + 10 : start - 10, p[TrackResults.X_END_PX][t], 0.1);
			// The intensities of slices 0 to 4 are 1100, 1000, 900, 800 and 700, which average
			// 900; slice 5 is flagged and left out.
			assertEquals(900, p[TrackResults.MEAN_INT][t], 1);
		}
	}

	/** Trackspots of one channel and frame; spots[s] holds x, y pairs of slice s. */
	@SuppressWarnings("unchecked")
	private static FNTDtrackSpots spots(float[][] spots) {
		FNTDtrackSpots ft = new FNTDtrackSpots();
		// Java cannot create a generic array, so a raw one is used, hence the unchecked warning.
		ft.trackspots = new ArrayList[1][1][spots.length];
		for (int s = 0; s < spots.length; s++) {
			ft.trackspots[0][0][s] = new ArrayList<FNTDtrackSpot>();
			for (int i = 0; i < spots[s].length; i += 2) {
				FNTDtrackSpot p = new FNTDtrackSpot(0, 0, -1, -1, spots[s][i], spots[s][i + 1], 0, 0, 1, 0, 0, 0, 0, 0);
				// Each spot is indexed by its slice s and its place i / 2 in that slice's list,
				// because each spot takes two floats in spots[s].
				p.setIndex(0, 0, s, i / 2);
				ft.trackspots[0][0][s].add(p);
			}
		}
		return ft;
	}

	private static String trackNos(FNTDtrackSpots ft) {
		String s = "";
		for (ArrayList<FNTDtrackSpot> slice : ft.trackspots[0][0]) {
			// The numbers of one slice are joined with no separator, so "12" means the first spot
			// is on track 1 and the second on track 2.
			for (FNTDtrackSpot p : slice) s += p.trackNo;
			s += " ";
		}
		return s.trim();
	}

	@Test
	public void inclinedTracksLinkOverMissedSpotAndPastEachOther() {
		// A: (10+2s, 20+s), missed in slice 3; B: (27-2s, 21+s), passes A at 1.4 px in slice 4
		float[][] xy = new float[8][];
		for (int s = 0; s < 8; s++) {
			// Slice 3 holds only B; at s = 4, A is at (18, 24) and B at (19, 25), so they are
			// sqrt(2) ≈ 1.4 px apart.
			xy[s] = s == 3 ? new float[]{27 - 2 * s, 21 + s} : new float[]{10 + 2 * s, 20 + s, 27 - 2 * s, 21 + s};
		}
		FNTDtrackSpots ft = spots(xy);
		LinkerOptions lo = new LinkerOptions();
		lo.linkRange = 2;
		lo.maxDisplacement = 4;
		lo.radius = 1;
		new KouwenbergLinker().linkParticles(ft.trackspots[0][0], lo);
		// With link range 2, A keeps track 1 across the gap; slice 3's only spot is B, on track 2.
		assertEquals("12 12 12 2 12 12 12 12", trackNos(ft));
		FNTDtrackSpot a2 = ft.trackspots[0][0][2].get(0), a4 = ft.trackspots[0][0][4].get(0);
		assertEquals(4, a2.nextTrackSpotSliceIdx);
		assertEquals(0, a2.nextTrackSpotNo);
		assertEquals(2, a4.prevTrackSpotSliceIdx);
		// 4 matches the x step from 14 in slice 2 to 18 in slice 4.
		assertEquals(4f, a2.lx, 1e-6);
		// 2 matches the y step from 22 to 24 over that same gap.
		assertEquals(2f, a4.lyh, 1e-6);
		// 20 equals the squared distance of that step: 4² + 2².
		assertEquals(20f, a2.cost, 1e-4);

		// with link range 1 track A breaks at the missed spot into a third track
		lo.linkRange = 1;
		new KouwenbergLinker().linkParticles(ft.trackspots[0][0], lo);
		// Slice 2 cannot reach slice 4, so A's spots after the gap get a new track number, 3.
		assertEquals("12 12 12 2 32 32 32 32", trackNos(ft));
	}

	@Test
	public void relinkJoinsTrackBrokenByTooLargeStep() {
		// one track (10+2s, 20+s) that jumps 3 px further in x from slice 4 on, beyond maxDisplacement
		float[][] xy = new float[8][];
		// From slice 3 (x 16) to slice 4 (x 21) the step is 5 in x and 1 in y, which is sqrt(26) ≈
		// 5.1 px and beyond maxDisplacement 4.
		for (int s = 0; s < 8; s++) xy[s] = new float[]{10 + 2 * s + (s >= 4 ? 3 : 0), 20 + s};
		FNTDtrackSpots ft = spots(xy);
		LinkerOptions lo = new LinkerOptions();
		lo.maxDisplacement = 4;
		lo.relink_distance = 6;
		lo.relink_cost_factor = 5;
		new KouwenbergLinker().linkParticles(ft.trackspots[0][0], lo);
		// That one long step splits the spots into two tracks. The other steps cost 2² + 1² = 5
		// each, which is the mean link cost used in the check that follows.
		assertEquals(2, ft.getNTracks(0, 0));
		// the join costs 26 + 9 + 16 deg = 51, more than 5 times the mean link cost 5
		KouwenbergLinker.reLinkTrajectories(ft.getTracks(0, 0), ft.trackspots[0][0], lo);
		assertEquals(2, ft.getNTracks(0, 0));
		// 11 * 5 = 55 now exceeds the join cost of 51, so the two tracks are joined.
		lo.relink_cost_factor = 11;
		KouwenbergLinker.reLinkTrajectories(ft.getTracks(0, 0), ft.trackspots[0][0], lo);
		assertEquals("1 1 1 1 1 1 1 1", trackNos(ft));
		// After the join, the slice 3 spot points to slice 4 as its next spot.
		assertEquals(4, ft.trackspots[0][0][3].get(0).nextTrackSpotSliceIdx);
	}
}
