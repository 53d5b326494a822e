package fntd.core.tracking;

import fntd.core.options.LinkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Links the trackspots of one channel and frame slice by slice into tracks.
 * A link costs lSpace * distance^2 + l_i * (difference in m0)^2 + l_v * (change of the link vector per slice)^2
 * + l_a * (angle to the track's direction in degrees); the cheapest links are made first, direct links
 * (next slice) before links that skip slices (up to linkRange); a link may span maxDisplacement px per slice.
 */
public class KouwenbergLinker {

	/**
	 * A possible link from trackspot p to trackspot q in a later slice.
	 */
	private static class Link {
		FNTDtrackSpot p, q;
		int qSliceIdx, qNo;
		double cost;

		Link(FNTDtrackSpot p, FNTDtrackSpot q, int qSliceIdx, int qNo, double cost) {
			this.p = p; this.q = q;
			this.qSliceIdx = qSliceIdx; this.qNo = qNo;
			this.cost = cost;
		}
	}

	private static final Comparator<Link> BY_COST = new Comparator<Link>() {
		@Override
		public int compare(Link a, Link b) {
			return Double.compare(a.cost, b.cost);
		}
	};

	/**
	 * Links the trackspots and numbers the tracks (1, 2, ...); a trackspot without link is a track of one.
	 *
	 * @param slices
	 *            trackspots of one channel and frame, one list per slice
	 * @param lo
	 *            linker options
	 */
	public void linkParticles(ArrayList<FNTDtrackSpot>[] slices, LinkerOptions lo) {
		for (ArrayList<FNTDtrackSpot> slice : slices) {
			for (FNTDtrackSpot p : slice) {
				p.trackNo = FNTDtrackSpot.NO_TRACK_ASSIGNED;
				p.prevTrackSpotSliceIdx = -1; p.prevTrackSpotNo = -1;
				p.nextTrackSpotSliceIdx = -1; p.nextTrackSpotNo = -1;
				p.lx = 0.f; p.ly = 0.f; p.lxh = 0.f; p.lyh = 0.f;
				p.cost = Float.MAX_VALUE;
			}
		}

		// direct links first, then links that skip (gap - 1) slices between the ends left over
		for (int gap = 1; gap <= lo.linkRange; gap++) {
			for (int s = 0; s + gap < slices.length; s++) {
				ArrayList<Link> links = new ArrayList<Link>();
				for (FNTDtrackSpot p : slices[s]) {
					if (p.nextTrackSpotNo >= 0) continue;
					for (int n = 0; n < slices[s + gap].size(); n++) {
						FNTDtrackSpot q = slices[s + gap].get(n);
						if (q.prevTrackSpotNo >= 0) continue;
						if (p.distance(q) > lo.maxDisplacement * gap) continue;
						double angle = angleToTrack(slices, p, q, lo);
						if (angle > lo.maxAngle) continue;
						links.add(new Link(p, q, s + gap, n, cost(slices, p, q, gap, angle, lo)));
					}
				}
				makeLinks(slices, links);
			}
		}

		int trackNo = 1;
		for (ArrayList<FNTDtrackSpot> slice : slices) {
			for (FNTDtrackSpot p : slice) {
				if (p.prevTrackSpotNo >= 0) continue;
				for (FNTDtrackSpot q = p; q != null; q = next(slices, q)) {
					q.trackNo = trackNo;
				}
				trackNo++;
			}
		}
	}

	/**
	 * Joins the last trackspot of a track to the first trackspot of another track that follows within linkRange
	 * slices and relink_distance px, if that link costs at most relink_cost_factor times the mean link cost of both
	 * tracks. The joined track takes the number of the first one.
	 *
	 * @param tracks
	 *            tracks of one channel and frame
	 * @param slices
	 *            trackspots of the same channel and frame, one list per slice
	 * @param lo
	 *            linker options
	 */
	public static void reLinkTrajectories(ArrayList<FNTDtrack> tracks, ArrayList<FNTDtrackSpot>[] slices, LinkerOptions lo) {
		ArrayList<Link> links = new ArrayList<Link>();
		for (FNTDtrack a : tracks) {
			FNTDtrackSpot last = endSpot(a, a.lastSlice);
			for (FNTDtrack b : tracks) {
				FNTDtrackSpot first = endSpot(b, b.firstSlice);
				int gap = b.firstSlice - a.lastSlice;
				if (gap < 1 || gap > lo.linkRange || last.distance(first) > lo.relink_distance) continue;
				double sum = 0;
				int n = 0;
				for (FNTDtrackSpot p : a.trackSpots) {
					if (p.nextTrackSpotNo >= 0) { sum += p.cost; n++; }
				}
				for (FNTDtrackSpot p : b.trackSpots) {
					if (p.nextTrackSpotNo >= 0) { sum += p.cost; n++; }
				}
				double c = cost(slices, last, first, gap, angleToTrack(slices, last, first, lo), lo);
				if (n > 0 && c <= lo.relink_cost_factor * sum / n) {
					links.add(new Link(last, first, b.firstSlice, slices[b.firstSlice].indexOf(first), c));
				}
			}
		}
		ArrayList<Link> made = makeLinks(slices, links);

		// joins in slice order, so that a chain of joins takes the number of its first track
		Collections.sort(made, new Comparator<Link>() {
			@Override
			public int compare(Link a, Link b) {
				return a.p.sliceIdx - b.p.sliceIdx;
			}
		});
		for (Link l : made) {
			for (FNTDtrackSpot q = l.q; q != null; q = next(slices, q)) {
				q.trackNo = l.p.trackNo;
			}
		}
	}

	/**
	 * Makes the links cheapest first, each trackspot getting at most one successor and one predecessor.
	 *
	 * @return the links made
	 */
	private static ArrayList<Link> makeLinks(ArrayList<FNTDtrackSpot>[] slices, ArrayList<Link> links) {
		Collections.sort(links, BY_COST);
		ArrayList<Link> made = new ArrayList<Link>();
		for (Link l : links) {
			FNTDtrackSpot p = l.p, q = l.q;
			if (p.nextTrackSpotNo >= 0 || q.prevTrackSpotNo >= 0) continue;
			p.nextTrackSpotSliceIdx = l.qSliceIdx;
			p.nextTrackSpotNo = l.qNo;
			q.prevTrackSpotSliceIdx = p.sliceIdx;
			q.prevTrackSpotNo = slices[p.sliceIdx].indexOf(p);
			p.lx = q.iX - p.iX;
			p.ly = q.iY - p.iY;
			q.lxh = p.lx;
			q.lyh = p.ly;
			p.cost = (float) l.cost;
			made.add(l);
		}
		return made;
	}

	/**
	 * @return the cost of linking p to q, gap slices later
	 */
	private static double cost(ArrayList<FNTDtrackSpot>[] slices, FNTDtrackSpot p, FNTDtrackSpot q, int gap, double angle, LinkerOptions lo) {
		double c = lo.lSpace * p.distanceSq(q) + lo.l_i * (p.m0 - q.m0) * (p.m0 - q.m0);
		if (p.prevTrackSpotNo >= 0) {
			int prevGap = p.sliceIdx - p.prevTrackSpotSliceIdx;
			double dvx = (q.iX - p.iX) / gap - p.lxh / prevGap;
			double dvy = (q.iY - p.iY) / gap - p.lyh / prevGap;
			c += lo.l_v * (dvx * dvx + dvy * dvy);
		}
		if (angle > 0) {
			c += lo.l_a * angle;
		}
		return c;
	}

	/**
	 * @return the angle in degrees between the link p to q and the direction of p's track over its last
	 *         angleHistory links, or -1 if there is no direction (no link yet) or the spots overlap (less than
	 *         radius apart)
	 */
	private static double angleToTrack(ArrayList<FNTDtrackSpot>[] slices, FNTDtrackSpot p, FNTDtrackSpot q, LinkerOptions lo) {
		FNTDtrackSpot start = p;
		for (int i = 0; i < lo.angleHistory && start.prevTrackSpotNo >= 0; i++) {
			start = slices[start.prevTrackSpotSliceIdx].get(start.prevTrackSpotNo);
		}
		if (start == p || start.distance(p) < lo.radius || p.distance(q) < lo.radius) {
			return -1;
		}
		double dx = p.iX - start.iX, dy = p.iY - start.iY;
		double lx = q.iX - p.iX, ly = q.iY - p.iY;
		double cos = (dx * lx + dy * ly) / (Math.sqrt(dx * dx + dy * dy) * Math.sqrt(lx * lx + ly * ly));
		return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos))));
	}

	private static FNTDtrackSpot next(ArrayList<FNTDtrackSpot>[] slices, FNTDtrackSpot p) {
		return p.nextTrackSpotNo < 0 ? null : slices[p.nextTrackSpotSliceIdx].get(p.nextTrackSpotNo);
	}

	private static FNTDtrackSpot endSpot(FNTDtrack track, int sliceIdx) {
		for (FNTDtrackSpot p : track.trackSpots) {
			if (p.sliceIdx == sliceIdx) return p;
		}
		return null;
	}
}
