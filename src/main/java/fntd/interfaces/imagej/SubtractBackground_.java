/*
 * ImageJ command for background subtraction on the current image. It loads options, lets the user
 * choose a method, a sliding-window size and whether to show the estimated background, then builds
 * an FNTDbackgroundSubtractor. The processed image is shown, and the background image is shown
 * only on request. The correction options are saved to preferences even when the subtraction is
 * interrupted; cancelling the dialog skips both the processing and the save.
 */
package fntd.interfaces.imagej;

import fntd.core.background.FNTDbackgroundSubtractor;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

public class SubtractBackground_ implements PlugIn {

    /**
     * Sets the checkbox's initial state; it is overwritten by the user's choice before it is read.
     */
    boolean showBackgroundImage = false;

    public void run(String arg) {
        
        ImagePlus imp = IJ.getImage();
        
        FNTDoptions fo = new FNTDoptions(true);
 
        GenericDialog gd = new GenericDialog("Background subtraction");
        gd.addMessage("Applies background substraction.");
        gd.addChoice("Method", fo.correctionOptions.correctionsBackground, fo.correctionOptions.correctionBackground);
        gd.addNumericField("Sliding window size (pixel)", fo.correctionOptions.backgroundWindowSize, 0);
        gd.addCheckbox("Show background image", showBackgroundImage);
        gd.showDialog();
        if (gd.wasCanceled()) {
            return;
        }
        fo.correctionOptions.correctionBackground = gd.getNextChoice();
        // The window size is truncated to whole pixels.
        fo.correctionOptions.backgroundWindowSize = (int) gd.getNextNumber();
        showBackgroundImage = gd.getNextBoolean();
        
        try {
            // Both images are taken from the same subtractor, so they come from one set of
            // options.
            FNTDbackgroundSubtractor backgroundSubtractor = new FNTDbackgroundSubtractor(imp, fo);
            ImagePlus bimg = backgroundSubtractor.getBackgroundImage();
            ImagePlus nimg = backgroundSubtractor.getProcessedImage();  
            nimg.show();
            if (showBackgroundImage) {
                bimg.show();
            }
        } catch (InterruptedException ex) {
            // An interruption is reported and neither image is shown; execution still continues to
            // save the preferences.
            FNTDoutput.error("Error in background subtraction.");
        }

        fo.correctionOptions.toPrefs();
        
    }
	
}
