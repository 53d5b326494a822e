/*
 * ImageJ command that compensates depth-dependent intensity. It loads options, lets the user pick
 * a method and a reference slice, and applies stack-wise normalization only when "Normalization"
 * is chosen, showing the result as a new image. The chosen settings are written to preferences
 * whatever method is picked. Cancelling the dialog returns before anything is saved.
 */
package fntd.interfaces.imagej;

import Commons.ImageTools;

import fntd.core.options.FNTDoptions;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

public class SphericalAbberationCorrection_  implements PlugIn {
    
    public void run(String arg) {
        
        ImagePlus imp = IJ.getImage();
        
        FNTDoptions fo = new FNTDoptions(true);
 
        GenericDialog gd = new GenericDialog("Spherical Abberation Correction");
        gd.addMessage("Compensates intensity variation with depth by normalization.");
        gd.addChoice("Method", fo.correctionOptions.correctionsSpherAbb, fo.correctionOptions.correctionSpherAbb);
        gd.addNumericField("Reference slice (0 for none)", fo.correctionOptions.referenceSlice, 0);
        gd.showDialog();
        if (gd.wasCanceled()) {
            return;
        }
        fo.correctionOptions.correctionSpherAbb = gd.getNextChoice();
        // The slice number is truncated to int; the dialog label gives 0 as meaning no reference
        // slice.
        fo.correctionOptions.referenceSlice = (int) gd.getNextNumber();
        
        // Any method other than "Normalization" leaves the image untouched, but the choice is
        // still saved below.
        if (fo.correctionOptions.correctionSpherAbb.equals("Normalization")) {
            ImageTools.stackWiseNormalization(imp, fo.correctionOptions.referenceSlice).show();
        }
        
        fo.correctionOptions.toPrefs();
        
    }
    
}
