package fntd.core.tracking;

import fntd.core.options.LinkerOptions;

import java.util.ArrayList;

public class KouwenbergLinker {
	public void linkParticles(ArrayList<FNTDtrackSpot>[] slices, LinkerOptions lo) { throw new UnsupportedOperationException("issue 6"); }
	public static void reLinkTrajectories(ArrayList<FNTDtrack> tracks, ArrayList<FNTDtrackSpot>[] slices, LinkerOptions lo) { throw new UnsupportedOperationException("issue 6"); }
}
