/*
 * ImageJ command that runs the interactive analysis on the image in the active window, using
 * options built with the true flag. Afterwards it saves the workflow's options to preferences. A
 * failure in the dialog is reported through FNTDoutput, but it does not stop the preferences from
 * being saved.
 */
package fntd.interfaces.imagej;

import fntd.core.FNTDworkflow;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDexception;
import fntd.core.output.FNTDoutput;

import ij.ImagePlus;
import ij.WindowManager;
import ij.plugin.PlugIn;

public class Analysis_ implements PlugIn {
    
    public void run(String arg) {
    	
    	// WindowManager returns null when no image is open, and that null is passed to the
    	// workflow unchanged.
    	ImagePlus imp = WindowManager.getCurrentImage();
    	
        FNTDoptions options = new FNTDoptions(true);
        FNTDworkflow wf = new FNTDworkflow(options, imp);
        try {
            wf.runInteractively();
        } catch (FNTDexception ex) {
            FNTDoutput.error("Problem while starting dialog: " + ex.getClass().getCanonicalName());
        } catch (InterruptedException ex) {
            FNTDoutput.error("Interrupted Execution error while starting dialog");
        }
        // The options are read back from the workflow rather than reusing the local object before
        // they are stored.
        options = wf.getOptions();
        options.toPrefs();
        
    }
    
}
