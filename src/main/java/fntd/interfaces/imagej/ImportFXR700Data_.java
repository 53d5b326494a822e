/*
 * ImageJ command that runs the FXR700 importer and shows each image it returns; a null result
 * shows nothing.
 */
package fntd.interfaces.imagej;

import fntd.core.io.FXR700Importer;

import ij.ImagePlus;
import ij.plugin.PlugIn;

public class ImportFXR700Data_ implements PlugIn {
    
    public void run(String arg) {
        ImagePlus[] resImg = FXR700Importer.run();
        if (resImg == null) {
            return;
        }
        for (int i = 0; i < resImg.length; i++) {
            resImg[i].show();
        }
    }
}
