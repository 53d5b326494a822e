package fntd.core.background;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.Duplicator;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class subtracts a slowly varying background from an image and results in an image with subtracted background.
 * The defining parameter for background subtraction is the size of the local image region to consider.
 * The background is then estimated from overlapping blocks of this size. Linear interpolation is used to fill the
 * gaps, resulting in a locally resolved background image.
 * 
 */
public final class FNTDbackgroundSubtractor {
	private ImagePlus img = null;
	private FNTDoptions fo;
	private ImagePlus bimg;
	private ImagePlus nimg;
	
	public FNTDbackgroundSubtractor(ImagePlus orgImp, FNTDoptions options) throws InterruptedException
	{
		img = orgImp;
		fo = options;
		
		process();
	}
	
	/**
	 * Gets image after subtracting background
	 */
	public ImagePlus getProcessedImage()
	{
		return nimg;
	}
	
	/**
	 * Gets determined background
	 */
	public ImagePlus getBackgroundImage()
	{
		return bimg;
	}

	private void process() throws InterruptedException
	{
		FNTDoutput.startMessage("Calculating and subtracting background...");
		
		//Get the required parameters to iterate through the z-stack
		int nSlices = img.getNSlices();
		int nFrames = img.getNFrames();
		int nChannels = img.getNChannels();
		
		//Stacks for storing the results
		ImageStack resIms = new ImageStack(img.getWidth(), img.getHeight());
		ImageStack bkgIms = new ImageStack(img.getWidth(), img.getHeight());
		
		//Other image informations/stack position							
		int acSlice=img.getSlice();
		int acFrame=img.getFrame();
		int acChannel=img.getChannel();
		
		//Setup threading
		int total = nSlices*nFrames*nChannels; double prog=0;
		ExecutorService exec = Executors.newFixedThreadPool(total);
		CountDownLatch latch = new CountDownLatch(total);
		BackgroundSubtractorUnit[] runnables = new BackgroundSubtractorUnit[total];
		int rIndex=0;
		
		for(int i=0; i<nChannels; i++){
			for(int j=0; j<nFrames;j++){
				for(int k=0; k<nSlices;k++){
					runnables[rIndex++]=new BackgroundSubtractorUnit(i, j, k, img, fo);
				}
			}
		}
		FNTDoutput fp=new FNTDoutput();
		fp.startProgressThread(latch, total);
		for (BackgroundSubtractorUnit r : runnables) {
			r.setLatch(latch);
			exec.execute(r);
		}
		latch.await();
		exec.shutdown();
		
		fp.stopProgressThread();
		//Done threading
		
		//Setup the stacks
		rIndex=0;
		for(int i=0; i<nChannels; i++)
		{
			for(int j=0; j<nFrames;j++)
			{
				for(int k=0; k<nSlices;k++)
				{
					resIms.addSlice(runnables[rIndex].getResultingImage());
					bkgIms.addSlice(runnables[rIndex++].getBackgroundImage());
				}
			}
		}

		//Information for naming:
		String orgTitle = img.getTitle();
		
		//Create the image representation for the background data.
		bimg = new ImagePlus();
		bimg.setStack(bkgIms, img.getNChannels(), img.getNSlices(), img.getNFrames());
		bimg.setOpenAsHyperStack(true);
		bimg.setTitle("Background of "+orgTitle);
		
		//Create the image representation for the processed image.
		nimg = new ImagePlus();
		nimg.setStack(resIms, img.getNChannels(), img.getNSlices(), img.getNFrames());
		nimg.setOpenAsHyperStack(true);
		nimg.setTitle("Backgroundsubtracted copy of "+orgTitle);	
		
		FNTDoutput.finishMessage("Done.", true);
	}

	public class BackgroundSubtractorUnit implements Runnable {

		private final int channelNo, frameNo, sliceNo;
		private CountDownLatch latch;
		private final FNTDoptions fo;
		private final FloatProcessor vOrigImageProcessor;
		private FloatProcessor vImageProcessor;
		private FloatProcessor vBackgroundProcessor;
		private int mLength = 20;				// Length of the window (twice, i.e. left and right of the pixel)
		private final int mBins = 255;				// 256 the histogram will be collected in _BinSteps_ intervals (smalles intervals should be 1)
		private int mStepSize = mLength/2;		// Length of the interval between reference points. 
												// Normally this is half of the mLength. (Must be <= mLength)
		private float mBinSize = 0;				// The resulting binsize (grayvaluerange/mBins)
		private float mGaussBlurRadius = mStepSize; 
		
		private final int mWidth;							
		private final int mHeight;		

		/**
		 * Creates the BackgroundSubtractorUnit for the given parameters
		 */
		public BackgroundSubtractorUnit(int channelNo, int frameNo, int sliceNo, ImagePlus theImage, FNTDoptions fo)
		{
			this.channelNo = channelNo;
			this.frameNo = frameNo;
			this.sliceNo = sliceNo;
			this.fo = fo;
			
			Duplicator dp = new Duplicator();
			vOrigImageProcessor= (FloatProcessor) dp.run(theImage, channelNo+1, channelNo+1, sliceNo+1, sliceNo+1, frameNo+1,frameNo+1).getProcessor().convertToFloat(); 
			vImageProcessor  = (FloatProcessor) dp.run(theImage, channelNo+1, channelNo+1, sliceNo+1, sliceNo+1, frameNo+1,frameNo+1).getProcessor().convertToFloat();
			
			mHeight = vOrigImageProcessor.getHeight();
			mWidth = vOrigImageProcessor.getWidth();
			mLength = this.fo.correctionOptions.backgroundWindowSize;
			mStepSize = mLength / 2;
			mGaussBlurRadius = mStepSize;
		}
		
		public FloatProcessor getOriginalImage()
		{
			return vOrigImageProcessor;
		}
		
		public FloatProcessor getResultingImage()
		{
			return vImageProcessor;
		}
		
		public FloatProcessor getBackgroundImage()
		{
			return vBackgroundProcessor;
		}
		
		public void setLatch(CountDownLatch latch)
		{
			this.latch = latch;
		}
		
		public void run()
		{
			runFromBackgroundSubtractor2_();
			
			latch.countDown();
		}
		
		public void runFromBackgroundSubtractor2_()
		{

			int vWidth = vImageProcessor.getWidth();
			int vHeight = vImageProcessor.getHeight();
			
			vBackgroundProcessor=new FloatProcessor(vWidth, vHeight);
		
			// Determine the intervall of the histogram baring in mind the number of bins (mBins)
			vImageProcessor.resetMinAndMax();
			mBinSize = (float)(vImageProcessor.getMax() - vImageProcessor.getMin()) / (float)mBins;
			if (mBinSize == 0) mBinSize = 1;

			// Go through the image and calculate the histogram on intervalls, defined by _Step
			for (int vY=0; vY<vHeight; vY+=mStepSize)
			{
				for (int vX=0; vX<vWidth; vX+=mStepSize)
				{
					vBackgroundProcessor.setf(vX, vY, GetBackgroundIntensityAt(vX, vY, vImageProcessor));  
				}
			}
			// Ensure that the most outer points (at borders x=0, y=0, x=vWidth, y=vHeight) are present
			for (int vX = 0, vY=mHeight-1; vX<vWidth ; vX+=mStepSize)
			{
				vBackgroundProcessor.setf(vX, vY, GetBackgroundIntensityAt(vX, vY, vImageProcessor));  
			}
			for (int vX = mWidth-1, vY=0; vY<mHeight ; vY+=mStepSize)
			{
				vBackgroundProcessor.setf(vX, vY, GetBackgroundIntensityAt(vX, vY, vImageProcessor));  
			}
			vBackgroundProcessor.setf(mWidth-1,mHeight-1, GetBackgroundIntensityAt(mWidth-1,mHeight-1, vImageProcessor));
			
			// Interpolate lines along the x axis (rows at every step in y, including y=vHeight-1)
			for (int vY=0; vY<vHeight+mStepSize-1; vY+=mStepSize)
			{
				vY=(vY>=vHeight?vHeight-1:vY); // Correct the last point to get the corner value
				for (int vX=0; vX< vWidth; vX++)
				{
					 int vA = vX%mStepSize;
					 if (vA != 0)
					 {
						 int vRightPixelIndex = ((vX-vA+mStepSize<vWidth)?vX-vA+mStepSize:vWidth-1);
						 float vShadedIntensity = (((float)(mStepSize-vA))/((float)mStepSize))*
									 vBackgroundProcessor.getPixelValue(vX-vA, vY) +
									 (((float)vA)/((float)mStepSize))*
									 (vBackgroundProcessor.getPixelValue(vRightPixelIndex, vY));
						 vBackgroundProcessor.setf(vX, vY, vShadedIntensity);
					 }
				}
			}
			// Interpolate lines along the y axis (columns at every step in x, including x=vWidth-1)
			for (int vY=0; vY<vHeight; vY++)
			{
				int vB = vY%mStepSize;
				if (vB != 0)
				{
					int vBottomPixelIndex = ((vY-vB+mStepSize<vHeight)?vY-vB+mStepSize:vHeight-1);
					for (int vX=0; vX<vWidth+mStepSize-1; vX+=mStepSize)
					{
						vX=(vX>=mWidth?mWidth-1:vX); // Correct the last point to get the corner value
						float vShadedIntensity = (((float)(mStepSize-vB))/((float)mStepSize))*
									vBackgroundProcessor.getPixelValue(vX, vY-vB) +
									(((float)vB)/((float)mStepSize))*
									vBackgroundProcessor.getPixelValue(vX, vBottomPixelIndex);
						vBackgroundProcessor.setf(vX, vY, vShadedIntensity);
					}
				}
			}
			// Interpolate shaded image from both line interpolations 
			for (int vY=0; vY<vHeight; vY++)
			{
				int vB = vY%mStepSize;
				if (vB != 0)
				{
					int vBottomPixelIndex = ((vY-vB+mStepSize<vHeight)?vY-vB+mStepSize:vHeight-1);
					for (int vX=0; vX< vWidth; vX++)
					{
						 int vA = vX%mStepSize;
						 if (vA != 0)
						 {
							 int vRightPixelIndex = ((vX-vA+mStepSize<vWidth)?vX-vA+mStepSize:vWidth-1);
							 float vShadedIntensityInX = (((float)(mStepSize-vA))/((float)mStepSize))*
										 vBackgroundProcessor.getPixelValue(vX-vA, vY) +
										 (((float)vA)/((float)mStepSize))*
										 vBackgroundProcessor.getPixelValue(vRightPixelIndex, vY);
							 float vShadedIntensityInY = (((float)(mStepSize-vB))/((float)mStepSize))*
										 vBackgroundProcessor.getPixelValue(vX, vY-vB) +
										 (((float)vB)/((float)mStepSize))*
										 vBackgroundProcessor.getPixelValue(vX, vBottomPixelIndex);
							 vBackgroundProcessor.setf(vX, vY, (vShadedIntensityInX+vShadedIntensityInY)/2);
						 }
					}
				}
			}

			// Now blur the background a bit
			float vKernel[] = GenerateGaussKernel(mGaussBlurRadius);
			vBackgroundProcessor.convolve(vKernel, vKernel.length, 1);
			vBackgroundProcessor.convolve(vKernel, 1, vKernel.length);

			// Finally subtract background from image
			float vPixels[] = (float[])vImageProcessor.getPixels();
			float vBackgroundPixels[] = (float[])vBackgroundProcessor.getPixels();
			for (int vI=0; vI<vPixels.length; vI++)
			{
				vPixels[vI]-=vBackgroundPixels[vI];
			}
		}

		private float GetBackgroundIntensityAt(int aX, int aY, ImageProcessor aImageProcessor)
		{
			int[] vHistogramm = new int[256];
			int vPointerOnMax = 0;
			float vHistoStartIntensity = (float) aImageProcessor.getMin();

			// Create histogramm
			for (int vSliderIndY = aY-mLength; vSliderIndY <= aY+mLength; vSliderIndY++)
			{
				for (int vSliderIndX = aX-mLength; vSliderIndX <= aX+mLength; vSliderIndX++)
				{
					// Correct position if there is image overflow
					int vPX = vSliderIndX;
					int vPY = vSliderIndY;
					if (vSliderIndX < 0)    vPX = 0;
					if (vSliderIndY < 0)    vPY = 0;
					if (vSliderIndX >= mWidth)  vPX = mWidth-1;
					if (vSliderIndY >= mHeight) vPY = mHeight-1;
					// Pixel value
					float vV = aImageProcessor.getPixelValue(vPX, vPY);
					// Find and register the bin the pixelvalue yields
					if (vPointerOnMax == 334) System.out.println("Stop");
					if (++vHistogramm[(int)((vV-vHistoStartIntensity)/mBinSize)] > vHistogramm[vPointerOnMax]) 
					{ vPointerOnMax = (int)((vV-vHistoStartIntensity)/mBinSize); } // Store the position of the new maximum
				}
			}
			
			return (vPointerOnMax*mBinSize)+vHistoStartIntensity;
		}

		/**
		 * Generate a 1D Gaussian filter kernel for the given radius
		 */
		private float[] GenerateGaussKernel(float aRadius)
		{
			float[] vKernel = new float[3*(int)aRadius*2+1];
			int vM = vKernel.length/2;
			
			for (int vI=0; vI < vM; vI++)
			{
				vKernel[vI] = (float) (1/(2*Math.PI*aRadius*aRadius)*Math.exp(-((float)((vM-vI)*(vM-vI)))/(2*aRadius*aRadius)));
				vKernel[vKernel.length-vI-1] = vKernel[vI];
			}
			vKernel[vM] = (float) (1/(2*Math.PI*aRadius*aRadius));
			
			return vKernel;
		}

	}
}
