package Commons;

import fntd.core.io.SaveImage;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.Duplicator;
import ij.plugin.HyperStackConverter;
import ij.process.FloatProcessor;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;

import java.io.File;

public class ImageTools 
{

	/**
	 * Stacks an array of Object images in ImagePlus format into a stack.
	 * @param imgs Array of images as an Object.
	 * @return A stack with the slices of the original images in same order they were in the Object[] array,
	 *         or null if the image sizes differ.
	 */
	public static ImagePlus imagesToStack(Object[] imgs) {
		ImagePlus[] conv_imgs = new ImagePlus[imgs.length];
		for (int i = 0; i < imgs.length; i++)
			conv_imgs[i] = (ImagePlus)imgs[i];
		
		return imagesToStack(conv_imgs);
	}
	
	
	/**
	 * Stacks an array of ImagePlus images into a stack.
	 * @param imgs An ImagePlus image array.
	 * @return A stack with the slices of the original images in same order they were in the array,
	 *         or null if the image sizes differ.
	 */
	public static ImagePlus imagesToStack(ImagePlus[] imgs) {
		// imgs must not be empty. Only width and height are compared across images.
		int width = imgs[0].getWidth();
		int height = imgs[0].getHeight();
		if (imgs.length > 1) {
			for (int i = 1; i < imgs.length; i++) {
				if (imgs[i].getWidth() != width | imgs[i].getHeight() != height) {
					System.out.println("Images do not have the same width/height.");
					return null;
				}
			}
		}
		
		ImageStack is = new ImageStack(width,height);
		for (int i = 0; i < imgs.length; i++) {
			ImageStack curIs = imgs[i].getImageStack();
			// Stack slices are numbered from 1. Every slice of every input is appended in order.
			for (int j = 0; j < curIs.getSize(); j++)
				is.addSlice(curIs.getProcessor(j+1));
		}
		return new ImagePlus(imgs[0].getTitle()+"ff.",is);
	}
	
	
	/**
	 * Joins images into a stack, and then transforms this stack into a hyperstack.
	 * @param nX number of tiles along X
	 * @param nY number of tiles along Y
	 * @param imgs an Object array of the original images
	 * @return a hyperstack with nX*nY frames, or null if the image sizes differ or the slice count is not a multiple of nX*nY.
	 */
	public static ImagePlus combineFrames(int nX, int nY, Object[] imgs) {	
		ImagePlus[] conv_imgs = new ImagePlus[imgs.length];
		for (int i = 0; i < imgs.length; i++)
			conv_imgs[i] = (ImagePlus)imgs[i];
		
		return combineFrames(nX, nY, conv_imgs);
	}
	
	
	/**
	 * Joins images into a stack, and then transforms this stack into a hyperstack.
	 * @param nX number of tiles along X
	 * @param nY number of tiles along Y
	 * @param imgs an ImagePlus array of the original images
	 * @return a hyperstack with nX*nY frames, or null if the image sizes differ or the slice count is not a multiple of nX*nY.
	 */
	public static ImagePlus combineFrames(int nX, int nY, ImagePlus[] imgs) {
		ImagePlus resImp = imagesToStack(imgs);
		if (resImp == null) {
			return null;
		}
		int nZ = resImp.getNSlices();
		
		// Two images of 6 slices each with nX=2 and nY=2 give 12 slices. That is a multiple of 4,
		// so the result has 3 slices in each of 4 frames.
		if (nZ%(nX*nY) != 0) {
			System.out.println("Combine frames: dimensions do not match!");
			return null;
		}
		
		resImp.setOpenAsHyperStack(true);
		// The argument order is channels, slices, frames.
		resImp.setDimensions(1, nZ/(nX*nY), nX*nY);
		
		return resImp;
	}
	
	
	public static ImagePlus sliceWiseNormalization(ImagePlus imp){
		// The conversion changes imp itself, not a copy. The float[] cast below relies on this
		// 32-bit type.
		ImageConverter ic = new ImageConverter(imp);
		ic.convertToGray32();	// converts image to 32-bit float

		ImageStack ims = imp.getStack();
		ImageStack resIms = new ImageStack(imp.getWidth(),imp.getHeight());

		for (int i = 0; i < imp.getNSlices(); i++){
			float curMean = (float)ims.getProcessor(i+1).getStatistics().mean;
			float[] curPixels = (float[])ims.getProcessor(i+1).getPixelsCopy();
			for (int j = 0; j < curPixels.length; j++){
				// A slice whose mean is 0 gives infinite or NaN pixels.
				curPixels[j] = curPixels[j]/curMean;
			}
			FloatProcessor newFP = new FloatProcessor(imp.getWidth(),imp.getHeight(),curPixels);
			resIms.addSlice(newFP);
		}

		return new ImagePlus(imp.getTitle() + "SliceWiseNormalized",resIms);
	}
	 
	/**
	 * Measures the mean intensity of each slice of an ImagePlus. 
	 * @param imp
	 * @return a double array with the mean intensities (z,t,c).
	 */
	public static double[][][] sliceWiseMean(ImagePlus imp){
		double[][][] means = new double[imp.getNSlices()][imp.getNFrames()][imp.getNChannels()];
		// The array is sized before the conversion, which alters imp in place.
		ImageConverter ic = new ImageConverter(imp);
		ic.convertToGray32();
		
		for (int i = 0; i < imp.getNSlices(); i++)
			for (int j = 0; j < imp.getNFrames(); j++)
				for (int k = 0; k < imp.getNChannels(); k++){
					// setPosition takes channel, slice, frame, while the result is indexed z, t,
					// c.
					imp.setPosition(k+1,i+1,j+1);
					means[i][j][k] = imp.getProcessor().getStatistics().mean;
					}
		return means;
	}
 
	/**
	 * Combine a stack of XYZ, XYZT or XYZTc into one image. 
	 * The stack must have dimensions that can be divided by nX and nY respectively.
	 * The tiling is made from top left to down right.
	 * The new image is not linked to the original image.
	 * @param nX number of tiles in the X direction
	 * @param nY number of tiles in the Y direction
	 * @param imp the original image
	 * @return one image where the tiles are placed one after each other.
	 */
	public static ImagePlus tileXYZ(int nX, int nY, ImagePlus imp){
		
		boolean isHyperStack = imp.isHyperStack();
		
		int nSlices, nFrames, nChannels;
		
		if (isHyperStack){
			nSlices = imp.getNSlices();	// slices = z
			nFrames = imp.getNFrames();	// frames = t
			nChannels = imp.getNChannels();	// channels = c
			
		}else{
			nSlices = imp.getNSlices();	// slices = z
			nFrames = 1;	
			nChannels = 1;
		}
		
		int dX = imp.getWidth();
		int dY = imp.getHeight();
		
		ImageStack resIms = new ImageStack(nX*dX, nY*dY);
		
		int totalSliceNumber = nSlices*nFrames*nChannels;
		// Ceiling division: 10 slices on a 2x2 grid give 3 tiled slices, and the last one holds
		// only 2 filled tiles.
		int nTiled = (nSlices+nX*nY-1)/(nX*nY);	// tiled slices; tiles past the last slice stay zero
		for (int iC = 0; iC < nChannels; iC++){
			for (int iF = 0; iF < nFrames; iF++){
				for (int iZ = 0; iZ < nTiled; iZ++){
					
					// Used only for the progress bar.
					int curSliceNumber = iC*nFrames*nSlices + iF*nSlices +iZ;
					IJ.showProgress(curSliceNumber,totalSliceNumber);
					IJ.showStatus("Tiling stack.");				

					ImagePlus tmpImp = new ImagePlus("tmp", new FloatProcessor(nX*dX, nY*dY));

					for (int iY = 0; iY < nY; iY++)
						for (int iX = 0; iX < nX; iX++){
						
							// Each tile holds a run of nTiled consecutive z slices. With nTiled=3,
							// tile (1,0) of output slice 0 shows input slice 4.
							if ((nX*iY+iX)*nTiled+iZ+1 > nSlices) continue;
							imp.setPosition(iC+1, (nX*iY+iX)*nTiled+iZ+1, iF+1);
							// Copy and Paste go through the ImageJ clipboard, so nothing else may
							// copy between these two calls.
							IJ.run(imp,"Copy","");
							tmpImp.setRoi(iX*dX,iY*dY,dX,dY);
							IJ.run(tmpImp,"Paste","");
						}
				
					resIms.addSlice(tmpImp.getProcessor());
				}
			}
		}
		IJ.showStatus("Done.");
	
		if (isHyperStack){
			// The z depth of the result is nTiled, not the input slice count.
			return HyperStackConverter.toHyperStack(new ImagePlus(imp.getTitle() + " - tiled",resIms), nChannels,nTiled,nFrames,"xyztc","grayscale");
		}else{
			return new ImagePlus(imp.getTitle() + " - tiled",resIms);
		}
	}
 
	
	
	/**
	 * Converts a single image into a tiled image. z is within tiles.
	 * @param nX		number of tiles along X
	 * @param nY		number of tiles along Y
	 * @param nZ		bins along Z
	 * @param nT		bins along T
	 * @param nC		bins along C
	 * @param imp		the original image
	 * @return			the tiled Image Plus, or null if the slice count does not match.
	 */
	public static ImagePlus tileZXYTC(int nX, int nY, int nZ, int nT, int nC, ImagePlus imp){		

		IJ.showStatus("Tiling stack.");
		int dX = imp.getWidth();
		int dY = imp.getHeight();
		
		int nSlices = imp.getNSlices();
		
		// The product must equal the slice count exactly; any other count returns null.
		if (nX*nY*nZ*nT*nC != nSlices) return null;
		
		ImageStack resIms = new ImageStack(nX*dX, nY*dY);
		
		for (int iC = 0; iC < nC; iC++){	
			for (int iT = 0; iT < nT; iT++){
				for (int iZ = 0; iZ < nZ; iZ++){
					
					int baseIndex = iC*nT*nZ*nY*nX + iT*nZ*nY*nX + iZ+1;
					ImagePlus tmpImp = new ImagePlus("tmp", new FloatProcessor(nX*dX, nY*dY));				
					IJ.showProgress(baseIndex,nSlices);
					for (int iY = 0; iY < nY; iY++)
						for (int iX = 0; iX < nX; iX++){
						
							// Within one C/T block, z runs fastest and then the tile index. With
							// nX=nY=2 and nZ=3, tile (1,0) of output slice iZ=1 reads slice 2+3=5.
							imp.setSlice(baseIndex + nZ*(nX*iY+iX));
							IJ.run(imp,"Copy","");
							tmpImp.setRoi(iX*dX,iY*dY,dX,dY);
							IJ.run(tmpImp,"Paste","");
						}
				
					resIms.addSlice(tmpImp.getProcessor());
				}	
			}
		}
		IJ.showStatus("Done.");
		return new ImagePlus(imp.getTitle() + " - tiled",resIms);
	}
	
	
	/**
	 * This method normalizes the slices so that they have the same mean than the mean of the stack. 
	 * @param imp the original image
	 * @param refSliceIndex if 0 use stack mean; otherwise use the mean of the selected slice
	 * @return a normalized 32-bit copy of the image
	 */
	public static ImagePlus stackWiseNormalization(ImagePlus imp, int refSliceIndex){
		// refSliceIndex counts from 1. Values outside 0..nSlices fall back to the stack mean.
		if (refSliceIndex < 0 | refSliceIndex > imp.getNSlices()) refSliceIndex = 0;
		
		boolean silent = (IJ.getInstance() == null);	// no status output without an ImageJ window
		
		Duplicator dp = new Duplicator();
		// Normalizing a duplicate leaves the input image unchanged.
		ImagePlus resImp = dp.run(imp);
		
		ImageConverter ic = new ImageConverter(resImp);
		ic.convertToGray32();	// converts image to 32-bit float

		int nChannels = resImp.getNChannels(); 
		int nFrames   = resImp.getNFrames();
		int nSlices   = resImp.getNSlices();

		double stackMean;
		double sliceMean;

		for (int k = 0; k < nChannels; k++)
			for (int j = 0; j < nFrames; j++){
				if (!silent) IJ.showStatus("Processing stack " + (k*nFrames + j+1) +" of " + nChannels*nFrames );

				if (refSliceIndex == 0){
					stackMean = 0.0;
					for (int i = 0; i < nSlices; i++){
						resImp.setPosition(k+1, i+1, j+1);
						stackMean += resImp.getProcessor().getStatistics().mean;
					}
					// This is the mean of the slice means, computed per channel and frame.
					stackMean /= nSlices;
				}else{
					resImp.setPosition(k+1, refSliceIndex, j+1);
					stackMean = resImp.getProcessor().getStatistics().mean;
				}

				for (int i = 0; i < nSlices; i++){
					resImp.setPosition(k+1, i+1, j+1);
					sliceMean = resImp.getProcessor().getStatistics().mean;
					// Each slice is scaled so that its mean equals the target mean. Slices whose
					// mean is 0 are left as they are.
					if (sliceMean!=0.0)resImp.getProcessor().multiply(stackMean / sliceMean);
				}
			}

		resImp.setTitle(imp.getTitle() + " - stackwise normalized");
		return resImp;
	}
	
	
	/**
	 * The output is ordered tile by tile, row by row, with all z slices of one tile kept together.
	 * The ROI of the last tile stays set on imp.
	 */
	public static ImagePlus untile(int nX, int nY, int dX, int dY, ImagePlus imp){
		ImageStack resIms = new ImageStack(dX, dY);
		
		for (int iY = 0; iY < nY; iY++)
			for (int iX = 0; iX < nX; iX++){
				for (int iZ = 0; iZ < imp.getNSlices(); iZ++){
					imp.setRoi(iX*dX,iY*dY,dX,dY);
					resIms.addSlice((new Duplicator()).run(imp).getStack().getProcessor(iZ+1));
				}
			}
				
		return new ImagePlus(imp.getTitle() + "_stack",resIms);
	}

	/**
	 * Files are named with 1-based, three-digit indices, for example prefix_c001_f002_s003.tif.
	 * The returned names carry no path, in the same channel, frame, slice order.
	 */
	public String[] stackToImageFiles(ImagePlus img, String path, String filePrefix){

		int nSlices = img.getNSlices();
		int nFrames = img.getNFrames();
		int nChannels = img.getNChannels();

		String[] fileNames = new String[nSlices*nFrames*nChannels];
		int currentImageNo = 0;

		ImageProcessor tmpIP;

		for (int i = 0; i < nChannels; i++)
			for (int j = 0; j < nFrames; j++)
				for (int k = 0; k < nSlices; k++){
					// setPosition takes channel, slice, frame, so k is passed before j.
					img.setPosition(i+1, k+1, j+1);
					tmpIP = img.getProcessor();

					String suffix = String.format("_c%03d_f%03d_s%03d", (i+1), (j+1), (k+1) );

					ImagePlus tmpImg = new ImagePlus(img.getTitle()+suffix, tmpIP);
					fileNames[currentImageNo] = filePrefix + suffix + ".tif";
					SaveImage.saveTIFF(tmpImg, path + File.separator + fileNames[currentImageNo++]);
				}
		return fileNames;
	}
	
}
