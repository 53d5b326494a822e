package fntd.core.display;

import fntd.core.options.FNTDoptions;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.TrackspotResults;

import ij.ImagePlus;

public class FNTDdisplay {
	public FNTDdisplay(ImagePlus imp) throws InterruptedException { throw new UnsupportedOperationException("issue 8"); }
	public FNTDdisplay(ImagePlus imp, FNTDtrackSpots ft, FNTDoptions fo) throws InterruptedException { throw new UnsupportedOperationException("issue 8"); }
	public FNTDdisplay(ImagePlus imp, FNTDtrackSpots ft, FNTDoptions fo, boolean a, boolean b) throws InterruptedException { throw new UnsupportedOperationException("issue 8"); }
	public void setTrackspotResults(TrackspotResults results) { throw new UnsupportedOperationException("issue 8"); }
	public void updateAndDrawOverlay() { throw new UnsupportedOperationException("issue 8"); }
	public void show() { throw new UnsupportedOperationException("issue 8"); }
}
