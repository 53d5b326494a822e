package fntd.core.io;

import fntd.core.output.FNTDoutput;

import ij.ImagePlus;
import ij.io.FileSaver;

public class SaveImage {

	/**
	 * Saves an image (or stack) as TIFF file.
	 * @param imp the image
	 * @param path path of the TIFF file
	 */
	public static void saveTIFF(ImagePlus imp, String path) {
		if (!new FileSaver(imp).saveAsTiff(path)) {
			FNTDoutput.error("Could not save image " + path);
		}
	}
}
