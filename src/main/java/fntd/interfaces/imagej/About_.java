/*
 * ImageJ menu command that shows the program's title and descriptive text in a message dialog.
 */
package fntd.interfaces.imagej;

import fntd.About;

import ij.IJ;
import ij.plugin.PlugIn;

public class About_ implements PlugIn {
    
	public void run(String arg) {
        IJ.showMessage(About.getMessageTitle(), About.getMessageBody());
    }
    
}
