/*
 * Arranges the slices of the current stack into one image of nX by nY tiles via
 * ImageTools.tileXYZ, after a dialog that defaults to a single column with one tile per slice.
 */
package fntd.interfaces.imagej;

import Commons.ImageTools;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

public class TileStack_ implements PlugIn {
    
    static int nX = 0;
    static int nY = 0;
    
    public void run(String arg) {
        
    	ImagePlus imp = IJ.getImage();
        int nZ = imp.getNSlices();
        nX = 1;
        nY = nZ;

        GenericDialog gd = new GenericDialog("Tile stack");
        gd.addNumericField("Number of tiles in x: ", nX, 0);
	gd.addNumericField("Number of tiles in y: ", nY, 0);
        gd.showDialog();
        if (gd.wasCanceled()) {
            return;
        }
        nX = (int) gd.getNextNumber();
	nY = (int) gd.getNextNumber();
        
        // Only a warning: with 10 slices and a 3 by 3 grid, 10 % 9 leaves 1, and tiling still goes
        // ahead.
        if (nZ % (nX*nY) != 0) {
            IJ.showMessage("Stack to tiled stack", "The product of " + Integer.toString(nX) + " and " + Integer.toString(nY) + " is not a divider of the number of slices " + Integer.toString(nZ) + ". Tiles with pixel value zero will be padded."); 
        }
        
	ImagePlus resImp = ImageTools.tileXYZ(nX, nY, imp);
	
        resImp.show();
     
    }
    
}
