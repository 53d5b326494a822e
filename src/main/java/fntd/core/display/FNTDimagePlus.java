package fntd.core.display;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDexception;
import fntd.core.tracking.FNTDtrackSpots;

import ij.ImagePlus;

/**
 * An FNTD image together with the trackspots found on it and the options used.
 */
public class FNTDimagePlus {
	public ImagePlus theImage;
	public FNTDtrackSpots ft;
	public FNTDoptions fo;

	public FNTDimagePlus(ImagePlus theImage, FNTDtrackSpots ft, FNTDoptions fo) throws FNTDexception {
		this.theImage = theImage;
		this.ft = ft;
		this.fo = fo;
	}
}
