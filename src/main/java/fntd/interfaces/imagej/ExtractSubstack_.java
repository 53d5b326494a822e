/*
 * ImageJ command that asks for a one-based first and last frame, extracts that range from the
 * current image with SubstackExtractor, and shows the result as a new image.
 */
package fntd.interfaces.imagej;

import fntd.core.misc.SubstackExtractor;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

public class ExtractSubstack_ implements PlugIn {
	
	public void run(String arg) {

	        ImagePlus imp = IJ.getImage();

	        GenericDialog gd = new GenericDialog("Extract substack");
	        gd.addMessage("Routine assumes FNTD hyperstack, i.e. N*N frames.");
	        gd.addNumericField("First frame (one-based)", 1, 0);
	        // The default last frame is the square root of the frame count, which assumes N*N
	        // frames; 100 frames give 10, while 50 frames give 7 after truncation.
	        gd.addNumericField("Last frame (one-based)", (int) Math.sqrt(imp.getNFrames()), 0);
	        gd.showDialog();
	        if (gd.wasCanceled()) {
	            return;
	        }
	        // Both numbers are cast to int, so any fractional part the user types is dropped.
	        int start = (int) gd.getNextNumber();
	        int end = (int) gd.getNextNumber();
	        
	        SubstackExtractor se = new SubstackExtractor(imp);
	        ImagePlus resImp = se.getSubstrack(start, end);
	        resImp.show();
	                
		}
	
}
