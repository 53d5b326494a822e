/*
 * Builds a new hyperstack from a square block of an image's frames, treating the frame count as an
 * n-by-n grid and copying every slice of channel 1 for each chosen frame.
 */
package fntd.core.misc;

import fntd.core.output.FNTDoutput;

import ij.ImagePlus;
import ij.ImageStack;

public class SubstackExtractor {

	ImagePlus img;
	
	/** Contructor of the substackExtractor - right now only works for extracting substacks of iterations*/
	public SubstackExtractor(ImagePlus orgImg) {
		img=orgImg;
	}
	
	public ImagePlus getSubstrack(int start,int end) {
		
		int nFrames=img.getNFrames();
		// The frames are read as a square grid, so 16 frames give a 4 by 4 grid and start and end
		// are 1-based row and column bounds in it.
		int nFramesX=(int) Math.sqrt(nFrames);
		
		if (start<1 || end<1 || end<start || start>nFramesX || end>nFramesX) {
			FNTDoutput.error("Indices for substack are not correct!");
		}
		
		int curFrame = img.getFrame();
		int curChannel = img.getChannel();
		int curSlice = img.getSlice();
		int nSlices = img.getNSlices();
		
		ImageStack newIms=new ImageStack(img.getWidth(), img.getHeight());
		
		for (int j=0;j<nFramesX;j++) {
			for (int i=0;i<nFramesX;i++) {
				// Only cells whose row and column both fall in [start,end] are kept; with a 4 by 4
				// grid and start 2, end 3 this picks frames 6, 7, 10 and 11.
				if (i+1>=start && i+1<=end && j+1>=start && j+1<=end) {
					for (int k=0; k<nSlices;k++) {
						img.setPosition(1, k+1, j*nFramesX+i+1);
						newIms.addSlice(img.getProcessor());
					}
				}
			}
		}
		// The loop moved the image's position, so the caller's channel, slice and frame are put
		// back.
		img.setPosition(curChannel, curSlice, curFrame);
		int nFramesNew=(end-start+1)*(end-start+1);
		ImagePlus resImg = new ImagePlus(img.getTitle()+", substack", newIms);
		resImg.setOpenAsHyperStack(true); 
		resImg.setDimensions(1, nSlices, nFramesNew);
		return resImg;
	}
	
}
