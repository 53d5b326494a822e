package fntd.core.misc;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.ZProjector;

/**
 * Calculate an average intensity image for each frame and channel. One resulting image per channel and per frame.
 * i.e. the average intensity images are single stacks.
 *
 */
public class AverageIntensityImage {
	private ImagePlus img;

	
	public AverageIntensityImage() {
		
	}

	public AverageIntensityImage(ImagePlus orgImg) {
		this.img=orgImg;
	}
	
	/**
	 * Works on a duplicate, so orgImg is unchanged.
	 */
	public static ImagePlus getImage(ImagePlus orgImg) {
		AverageIntensityImage avi=new AverageIntensityImage(orgImg.duplicate());
		avi.average();
		return avi.img;
	}
	
	public void average() {
		int nFrames=img.getNFrames();
		int nChannels=img.getNChannels();
		int nSlices=img.getNSlices();
		int nImages=nFrames*nChannels;	// The number of images for which an average image needs to be evaluated.
		
		ImageStack oldStack=img.getStack();
		
		ImageStack stack=new ImageStack(img.getWidth(), img.getHeight());
		
		// i runs channel fastest: channel i%nChannels+1, frame i/nChannels+1. This matches the
		// channel-first order expected by setStack.
		for(int i=0; i<nImages;i++) {
			ImageStack tmpStack= new ImageStack(img.getWidth(), img.getHeight());
			for(int j=0;j<nSlices;j++) {
				tmpStack.addSlice(oldStack.getProcessor(img.getStackIndex(i%nChannels+1, j+1, i/nChannels+1)));
			}
			ZProjector zp = new ZProjector(new ImagePlus("tmp",tmpStack));	//2D projection for a given image
			zp.setMethod(ZProjector.AVG_METHOD);
			zp.doProjection();
			stack.addSlice(zp.getProjection().getProcessor());
		}
		
		img.setTitle("Avg Int of "+img.getTitle());
		// The frame averages go on the slice axis and the frame count becomes 1. ZProjector's
		// average is 32-bit.
		img.setStack(stack, nChannels, nFrames, 1);
		
	}
	
}
