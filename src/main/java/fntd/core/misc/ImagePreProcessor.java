/*
 * Prepares an ImageJ image for analysis as soon as the object is built. The input is converted to
 * 32-bit grayscale and may lose its first slice. It is then split into a background image and a
 * net image, either by the mosaic background subtractor or by pairing an unchanged copy with an
 * all-zero background. Results are read through the two getters.
 */
package fntd.core.misc;

import fntd.core.background.FNTDbackgroundSubtractor;
import fntd.core.options.FNTDoptions;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;
import ij.process.ImageConverter;

public class ImagePreProcessor {

	ImagePlus img;
	ImagePlus bimg;
	ImagePlus nimg;
	FNTDoptions options;
	
	public ImagePreProcessor(ImagePlus img, FNTDoptions options) throws InterruptedException {
		this.img=img;
		this.options=options;
		run();
	}
	
	private void run() throws InterruptedException {
		// Copy taken before conversion or slice removal, so img can be pointed back at the
		// untouched input at the end.
		ImagePlus imgCopy = img.duplicate();
		//TODO: why should we need a grayscale image if the img is not displayed???
		if (img.getType() !=ImagePlus.GRAY32) {
		    ImageConverter ic = new ImageConverter(img);
		    ic.convertToGray32();
		}
		
		if (options.processingOptions.removeFirstSlice) {
			img=FirstSliceRemover.remove(img);
		}
		if (options.correctionOptions.correctSaturation) {
			//FIXME: saturation correction
			System.out.println("Saturation correction not yet implemented.");
		}
		if (options.correctionOptions.useAdjustedCountRate) {
			//FIXME: useAdjustedCountRate
			System.out.println("Adjusted countrate not yet implemented.");
		}
		if (options.correctionOptions.correctionBackground.equals("Mosaic")) {
			FNTDbackgroundSubtractor backgroundSubtractor=new FNTDbackgroundSubtractor(img, options);
			bimg=backgroundSubtractor.getBackgroundImage();
			nimg=backgroundSubtractor.getProcessedImage();
		} else {
			nimg=img.duplicate();
			ImageStack is = new ImageStack(img.getWidth(), img.getHeight());
			
			// One zero-filled float plane per channel, slice and frame; e.g. 2 channels, 5 slices
			// and 3 frames give 30 planes, regrouped into that hyperstack shape below.
			for (int i=0; i<nimg.getNChannels()*nimg.getNSlices()*nimg.getNFrames(); i++) {
				FloatProcessor fp = new FloatProcessor(img.getWidth(), img.getHeight());
				fp.setValue(0.0);
				fp.fill();
				is.addSlice(fp);
			}
			bimg = new ImagePlus("", is);
			bimg.setDimensions(nimg.getNChannels(), nimg.getNSlices(), nimg.getNFrames());
			bimg.setOpenAsHyperStack(true);
		}
		imgCopy.setTitle("Original - "+img.getTitle());
		bimg.setTitle("Background - "+img.getTitle());
		nimg.setTitle("Processed net - "+img.getTitle());
		img=imgCopy;
	}
	
	public ImagePlus getBackgroundImage() {
		return bimg;
	}
	
	public ImagePlus getProcessedNetImage() {
		return nimg;
	}
}
