package fntd.core.io;

import ij.ImagePlus;

public class SaveImage {
	public static void saveTIFF(ImagePlus imp, String path) { throw new UnsupportedOperationException("issue 4"); }
}
