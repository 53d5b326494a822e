package fntd.core.tracking;

import static org.junit.Assert.assertEquals;

import fntd.core.options.LinkerOptions;

import java.util.ArrayList;

import org.junit.Test;

public class KouwenbergLinkerTest {

	/** Trackspots of one channel and frame; spots[s] holds x, y pairs of slice s. */
	@SuppressWarnings("unchecked")
	private static FNTDtrackSpots spots(float[][] spots) {
		FNTDtrackSpots ft = new FNTDtrackSpots();
		ft.trackspots = new ArrayList[1][1][spots.length];
		for (int s = 0; s < spots.length; s++) {
			ft.trackspots[0][0][s] = new ArrayList<FNTDtrackSpot>();
			for (int i = 0; i < spots[s].length; i += 2) {
				FNTDtrackSpot p = new FNTDtrackSpot(0, 0, -1, -1, spots[s][i], spots[s][i + 1], 0, 0, 1, 0, 0, 0, 0, 0);
				p.setIndex(0, 0, s, i / 2);
				ft.trackspots[0][0][s].add(p);
			}
		}
		return ft;
	}

	private static String trackNos(FNTDtrackSpots ft) {
		String s = "";
		for (ArrayList<FNTDtrackSpot> slice : ft.trackspots[0][0]) {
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
			xy[s] = s == 3 ? new float[]{27 - 2 * s, 21 + s} : new float[]{10 + 2 * s, 20 + s, 27 - 2 * s, 21 + s};
		}
		FNTDtrackSpots ft = spots(xy);
		LinkerOptions lo = new LinkerOptions();
		lo.linkRange = 2;
		lo.maxDisplacement = 4;
		lo.radius = 1;
		new KouwenbergLinker().linkParticles(ft.trackspots[0][0], lo);
		assertEquals("12 12 12 2 12 12 12 12", trackNos(ft));
		FNTDtrackSpot a2 = ft.trackspots[0][0][2].get(0), a4 = ft.trackspots[0][0][4].get(0);
		assertEquals(4, a2.nextTrackSpotSliceIdx);
		assertEquals(0, a2.nextTrackSpotNo);
		assertEquals(2, a4.prevTrackSpotSliceIdx);
		assertEquals(4f, a2.lx, 1e-6);
		assertEquals(2f, a4.lyh, 1e-6);
		assertEquals(20f, a2.cost, 1e-4);

		// with link range 1 track A breaks at the missed spot into a third track
		lo.linkRange = 1;
		new KouwenbergLinker().linkParticles(ft.trackspots[0][0], lo);
		assertEquals("12 12 12 2 32 32 32 32", trackNos(ft));
	}

	@Test
	public void relinkJoinsTrackBrokenByTooLargeStep() {
		// one track (10+2s, 20+s) that jumps 3 px further in x from slice 4 on, beyond maxDisplacement
		float[][] xy = new float[8][];
		for (int s = 0; s < 8; s++) xy[s] = new float[]{10 + 2 * s + (s >= 4 ? 3 : 0), 20 + s};
		FNTDtrackSpots ft = spots(xy);
		LinkerOptions lo = new LinkerOptions();
		lo.maxDisplacement = 4;
		lo.relink_distance = 6;
		lo.relink_cost_factor = 5;
		new KouwenbergLinker().linkParticles(ft.trackspots[0][0], lo);
		assertEquals(2, ft.getNTracks(0, 0));
		// the join costs 26 + 9 + 16 deg = 51, more than 5 times the mean link cost 5
		KouwenbergLinker.reLinkTrajectories(ft.getTracks(0, 0), ft.trackspots[0][0], lo);
		assertEquals(2, ft.getNTracks(0, 0));
		lo.relink_cost_factor = 11;
		KouwenbergLinker.reLinkTrajectories(ft.getTracks(0, 0), ft.trackspots[0][0], lo);
		assertEquals("1 1 1 1 1 1 1 1", trackNos(ft));
		assertEquals(4, ft.trackspots[0][0][3].get(0).nextTrackSpotSliceIdx);
	}
}
