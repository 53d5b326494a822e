/*
 * Splits the current stack into an n_x by n_y grid of tiles, row by row. The chosen slices of each
 * tile are saved as a separate TIFF, named from the stack name and a letter code. Each tile is
 * selected on the original window and copied out with the Make Substack command. It is then saved
 * into the image's directory or a picked one, logged and closed.
 */
package fntd.interfaces.imagej;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.plugin.PlugIn;

public class SplitTiledStack_ implements PlugIn {
	
	public void run(String arg) {

        ImagePlus imp = WindowManager.getCurrentImage();
        ImagePlus imp_sub = WindowManager.getCurrentImage();
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"; 
        String save_name = "";
        char idx = 'A';
   		
   		double n_x = IJ.getNumber("Hello. This macro will split your tiled stack into several separate stacks. How many divisions in X direction do you want to make", 2);
   		double n_y = IJ.getNumber("How many divisions in Y direction do you want to make?", 2);
        String stackname = IJ.getString("SAVE AS: Enter the name of the stacks (*.tif):", "stack");       		
   		String choice_slices = IJ.getString("SUBSTACK-MAKER: Which frames of the stack do you need? (e.g. 1-12, or 4,7,11)", "1-1");
		String dir = IJ.getDirectory("image");
		if (dir == null) // image not opened from or saved to disk
			dir = IJ.getDirectory("Choose a directory to save the stacks");
		if (dir == null)
			return;
   		String title = imp.getTitle(); 
		int width = imp.getWidth();
		int height = imp.getHeight();
		
	   	// Size and offsets stay floating point until the rectangle is drawn: width 1000 in 3 tiles
	   	// gives offsets 0, 333, 666 and width 333.
	   	double tileWidth = width/n_x;
        double tileHeight = height/n_y;
        int i = 0;
    	for (int y = 0; y < n_y; y++) {
    	    double offsetY = y*height/n_y;
    	    for (int x = 0; x < n_x; x++) {
    	        double offsetX = x*width/n_x;
    	        // The substack made for the previous tile is now the current window, so the
    	        // original must be selected again before the next rectangle.
    	        IJ.selectWindow(title);
    	        IJ.makeRectangle((int)offsetX,(int)offsetY,(int)tileWidth, (int)tileHeight);
    	        IJ.run("Make Substack...", "slices=" + choice_slices); //change slice numbers if needed
    	        imp_sub=WindowManager.getCurrentImage();    
    	        String tile_name = ""; // A..Z, then AA, AB, ...
    	        // Since idx is 'A', n starts at i + 1 and is written in bijective base 26: i = 0
    	        // gives A, i = 25 gives Z, i = 26 gives AA.
    	        for (int n = idx - 'A' + i + 1; n > 0; n = (n - 1) / abc.length())
    	            tile_name = abc.charAt((n - 1) % abc.length()) + tile_name;
    	        save_name = dir+stackname+"_"+tile_name+".tif"; //SAVING
    	        IJ.saveAs("Tiff", save_name);       
    	        IJ.log(save_name+": Rectangle ["+offsetX+", "+offsetY+", "+tileWidth+", "+tileHeight+"]\n");
    	        imp_sub.close();
    	        i++;
    	    }
    	}
    	IJ.log("\nThe tiled stack "+title+" is splitted into "+i+" stacks. \n All stacks are saved (directory: "+dir+").\n Have a good day.");

	}
	
}
