package fntd.core.io;

import fntd.core.output.FNTDoutput;

import ij.ImagePlus;
import ij.io.Opener;

public class OpenImage {

	/**
	 * Opens an image file (TIFF, or ZIP holding a TIFF) with ImageJ's opener.
	 * @param path path of the image file
	 * @return the image, or null (reported as error) if the file can't be read
	 */
	public static ImagePlus open(String path) {
		Opener opener = new Opener();
		opener.setSilentMode(true);
		ImagePlus imp = opener.openImage(path);
		if (imp == null) {
			FNTDoutput.error("Could not open image " + path);
		}
		return imp;
	}
}
