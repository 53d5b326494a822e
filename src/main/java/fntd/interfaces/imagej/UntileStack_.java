/*
 * ImageJ command that splits the current image into an nX by nY grid of equal tiles and shows the
 * result of ImageTools.untile as a new image.
 */
package fntd.interfaces.imagej;

import Commons.ImageTools;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

public class UntileStack_ implements PlugIn {
    
    /**
     * The tile counts are static, so the values entered last are offered as defaults the next time
     * the class is used in the same JVM.
     */
    static int nX = 10;
    static int nY = 10;

    public void run(String arg) {

        ImagePlus imp = IJ.getImage();

        GenericDialog gd = new GenericDialog("Untile stack");
        gd.addNumericField("Number of tiles in x: ", nX, 0);
	    gd.addNumericField("Number of tiles in y: ", nY, 0);
        gd.showDialog();
        if (gd.wasCanceled()) {
            return;
        }
        nX = (int) gd.getNextNumber();
        nY = (int) gd.getNextNumber();
        // Tile sizes come from integer division: a 1005-pixel width with 10 tiles gives 100,
        // leaving 5 pixels uncovered. A tile count of 0 throws an ArithmeticException.
        int dX = imp.getWidth()/nX;
        int dY = imp.getHeight()/nY;
                
        ImagePlus resImp = ImageTools.untile(nX, nY, dX, dY, imp);
        resImp.show();
     
    }
    
}
