package fntd.core.misc;

import ij.ImagePlus;
import ij.ImageStack;

/**
 * Removes every first image stack Z1C1T1, Z1C1T2, ... , Z1C2T1, ...
 *
 */
public class FirstSliceRemover {

	private ImagePlus img;

	
	public FirstSliceRemover() {
		
	}
	

	public FirstSliceRemover(ImagePlus orgImp) {
		img=orgImp;
	}

	public void remove() {
		ImageStack stack=img.getStack();
		// With nSlices of 1, every plane would be a first slice. Callers need at least two slices.
		if(stack.getSize()==1)
			return;
		
		int nFrames=img.getNFrames();
		int nChannels=img.getNChannels();
		int nSlices=img.getNSlices();
		
		
		int noSlicesToDelete=nFrames*nChannels;
		// From the last one on, so that no deletion shifts the slices still to be deleted
		for(int i=noSlicesToDelete-1;i>=0;i--) {
			// Deletes slice 1 of channel i%nChannels and frame i/nChannels. E.g. nChannels=2,
			// nSlices=3, i=3 gives index 6+1+1=8.
			stack.deleteSlice((i/nChannels)*nChannels*nSlices+i%nChannels+1);			
		}
		
		img.setStack(stack,nChannels, nSlices-1, nFrames);
	}

	/**
	 * Changes img in place and returns the same object.
	 */
	public static ImagePlus remove(ImagePlus img) {
		FirstSliceRemover fsr=new FirstSliceRemover(img);
		fsr.remove();
		return fsr.img;
	}
	
}
