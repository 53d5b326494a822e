package fntd.core.display;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDexception;
import fntd.core.tracking.FNTDtrackSpots;

import ij.ImagePlus;

public class FNTDimagePlus {
	public ImagePlus theImage;
	public FNTDtrackSpots ft;
	public FNTDoptions fo;

	public FNTDimagePlus(ImagePlus theImage, FNTDtrackSpots ft, FNTDoptions fo) throws FNTDexception { throw new UnsupportedOperationException("issue 8"); }
}
