package fntd.core.io;

import ij.ImagePlus;

public class FXR700Importer {
	public static ImagePlus[] run() { throw new UnsupportedOperationException("issue 4"); }
}
