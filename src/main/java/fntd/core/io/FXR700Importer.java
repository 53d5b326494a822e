package fntd.core.io;

import Commons.ImageTools;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;

import java.io.File;
import java.util.Arrays;

public class FXR700Importer {

	static String folder = "";
	static int nX = 5;
	static int nY = 5;

	/**
	 * Asks for a folder holding one FXR-700 scan as TIFF files (one per frame) and for the
	 * number of tiles, and stacks the files (sorted by name) into one hyperstack.
	 * @return the imported images, or null if cancelled or the folder does not fit the tiles
	 */
	public static ImagePlus[] run() {
		GenericDialog gd = new GenericDialog("Import FXR700 data");
		gd.addDirectoryField("Folder", folder);
		gd.addNumericField("Number of tiles in x: ", nX, 0);
		gd.addNumericField("Number of tiles in y: ", nY, 0);
		gd.showDialog();
		if (gd.wasCanceled()) {
			return null;
		}
		folder = gd.getNextString();
		nX = (int) gd.getNextNumber();
		nY = (int) gd.getNextNumber();

		String[] fileNames = new File(folder).list((dir, name) -> name.toLowerCase().matches(".*\\.tiff?"));
		if (fileNames == null || fileNames.length == 0) {
			IJ.showMessage("Import FXR700 data", "No TIFF files in folder " + folder + ".");
			return null;
		}
		if (fileNames.length != nX * nY) {
			IJ.showMessage("Import FXR700 data", "Folder holds " + fileNames.length + " TIFF files, but " + nX + " x " + nY + " tiles need " + (nX * nY) + ".");
			return null;
		}
		Arrays.sort(fileNames);
		ImagePlus[] imgs = new ImagePlus[fileNames.length];
		for (int i = 0; i < fileNames.length; i++) {
			imgs[i] = OpenImage.open(new File(folder, fileNames[i]).getPath());
		}
		ImagePlus resImp = ImageTools.combineFrames(nX, nY, imgs);
		if (resImp == null) {
			IJ.showMessage("Import FXR700 data", "The slices of the TIFF files do not divide into " + (nX * nY) + " frames.");
			return null;
		}
		resImp.setTitle(new File(folder).getName());
		return new ImagePlus[] {resImp};
	}
}
