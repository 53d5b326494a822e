package fntd.core.io;

import ij.ImagePlus;

public class OpenImage {
	public static ImagePlus open(String path) { throw new UnsupportedOperationException("issue 4"); }
}
