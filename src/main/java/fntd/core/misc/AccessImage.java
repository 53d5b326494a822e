/*
 * Static helpers for ImageJ hyperstacks: scaling, flattening pixels into one array and rebuilding
 * an image from such an array, arithmetic with a second image or a constant, picking a
 * sub-hyperstack, and per-pixel count-rate corrections. Most results are new images, and the
 * constant operations work on a 32-bit duplicate. Several methods move the current position of an
 * input image as they read it. getPixels reads through getSubHyperStack, and asImagePlus reads the
 * same flat layout that getPixels writes. Mismatched sizes or out-of-range indices are reported,
 * and the method then returns null or the input image.
 */
package fntd.core.misc;

import Commons.ArrayCalc;
import Commons.Misc;

import fntd.core.display.FNTDimagePlus;
import fntd.core.output.FNTDexception;
import fntd.core.output.FNTDoutput;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.Duplicator;
import ij.plugin.HyperStackConverter;
import ij.plugin.ImageCalculator;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.util.Arrays;

public class AccessImage{
	/**
	 * Each plane is resized to round(width*factor) pixels wide, keeping its aspect ratio. For
	 * example, a factor of 0.5 on a 101×50 image gives 51×25, because Math.round rounds halves up.
	 */
	public static ImagePlus scale(ImagePlus imp, double factor){
		int newWidth=(int) Math.round(imp.getWidth()*factor);
		int newHeight=(int)Math.round(imp.getHeight()*factor);
		ImageStack is = new ImageStack(newWidth,newHeight);
		for(int i=0;i<imp.getStackSize();i++){
			// setSlice moves the input's current slice, so the input is left on its last plane.
			imp.setSlice(i+1);
			ImageProcessor ic=imp.getProcessor().resize(newWidth);
			is.addSlice(ic);
		}
		ImagePlus resImp=new ImagePlus(imp.getTitle()+"_scaled",is);
		// The planes were added in the input's stack order, so the input's channel, slice and
		// frame counts apply to the result unchanged.
		resImp.setDimensions(imp.getNChannels(), imp.getNSlices(), imp.getNFrames());
		return resImp;
	}

	/**
	 * The order is width, height, slices, frames, channels. ImagePlus.getDimensions uses width,
	 * height, channels, slices, frames instead, so the two arrays can't be swapped.
	 */
	public static int[] getSizes(ImagePlus imp){
		int[] size = new int[5];
		size[0]=imp.getWidth();
		size[1]=imp.getHeight();
		size[2]=imp.getNSlices();
		size[3]=imp.getNFrames();
		size[4]=imp.getNChannels();
		return size;
	}

	/**
	 * Returns a one dimensional array including all pixel values of an image
	 * @param imp
	 * @param slices slice positions
	 * @param frames frame positions
	 * @param channels channel positions
	 */
	public static double[] getPixels(ImagePlus imp, int[] slices, int[] frames, int[] channels){
		// A one-element array {0} selects every position in that dimension. The sub-stack keeps
		// its planes in the input's stack order.
		ImagePlus subImp=AccessImage.getSubHyperStack(imp, slices, frames, channels);
		ImageStack is = subImp.getImageStack();
		// The flat index is plane*W*H + y*W + x. For example, with W=4, H=3, plane 2, x=1 and y=2
		// the index is 24+8+1=33. Any image type without a case below leaves its planes at zero.
		double[] pixels=new double[subImp.getWidth()*subImp.getHeight()*is.getSize()];
		for(int i=0;i<is.getSize();i++){
			switch(subImp.getType()){
			case ImagePlus.GRAY8:
				ByteProcessor byteProcessor=(ByteProcessor) is.getProcessor(i+1);
				for(int iX=0;iX<subImp.getWidth();iX++){
					for(int iY=0;iY<subImp.getHeight();iY++){
						pixels[i*subImp.getWidth()*subImp.getHeight()+iY*subImp.getWidth()+iX]=byteProcessor.getPixelValue(iX, iY);
					}
				}
				break;
			
			case ImagePlus.GRAY16:
				ShortProcessor shortProcessor=(ShortProcessor) is.getProcessor(i+1);
				for(int iX=0;iX<subImp.getWidth();iX++){
					for(int iY=0;iY<subImp.getHeight();iY++){
						pixels[i*subImp.getWidth()*subImp.getHeight()+iY*subImp.getWidth()+iX]=shortProcessor.getPixelValue(iX, iY);
					}
				}
				break;
			case ImagePlus.GRAY32:
				FloatProcessor floatProcessor=(FloatProcessor) is.getProcessor(i+1);
				for(int iX=0;iX<subImp.getWidth();iX++){
					for(int iY=0;iY<subImp.getHeight();iY++){
						pixels[i*subImp.getWidth()*subImp.getHeight()+iY*subImp.getWidth()+iX]=floatProcessor.getPixelValue(iX, iY);
					}
				}
				break;
			// Each pixel is packed into one value as 0xRRGGBB; r=1, g=2, b=3 gives
			// 65536+512+3=66051. The & 0xff is needed because Java bytes are signed, so byte -1
			// must become 255 and not -1.
			case ImagePlus.COLOR_RGB:	
				ColorProcessor colorProcessor=(ColorProcessor) is.getProcessor(i+1);
				

				int nX=subImp.getWidth();
				int nY=subImp.getHeight();
				byte[] red=new byte[nX*nY];
				byte[] green=new byte[nX*nY];
				byte[] blue=new byte[nX*nY];
				colorProcessor.getRGB(red, green, blue);
				
				for(int j=0;j<nX*nY;j++){
					int r,g,b;
					r=(red[j] & 0xff) << 16; g = (green[j] & 0xff) << 8; b = (blue[j] & 0xff) << 0;
					pixels[i*nX*nY+j]=(r + g + b);
				}
				
				break;	
			}
			
		}
		
		return pixels;
	}

	/**
	 * The "create 32-bit stack" options make ImageCalculator return a new float image over all
	 * planes.
	 */
	public static ImagePlus add(ImagePlus a, ImagePlus b){
		return new ImageCalculator().run("Add create 32-bit stack", a, b);
	}

	/**
	 * The image is duplicated and converted to 32-bit before the macro command runs, so results
	 * are neither clipped nor rounded to the input's bit depth. For example, 8-bit 250 plus 10
	 * gives 260 rather than 255.
	 */
	public static ImagePlus add(ImagePlus a, double b){
		Duplicator dp = new Duplicator();
        ImagePlus c = dp.run(a);
        IJ.run(c, "32-bit", "");
        IJ.run(c, "Add...", "value="+Double.toString(b));
		return c;
	}

	public static FNTDimagePlus subtract(FNTDimagePlus a, FNTDimagePlus b) throws FNTDexception{
		return new FNTDimagePlus(subtract(a.theImage, b.theImage),a.ft,a.fo);
	}


	/**
	 * Each plane of the result is a float image of a minus b, taken pixel by pixel, so negative
	 * differences are kept.
	 */
	public static ImagePlus subtract(ImagePlus a, ImagePlus b){
		int nX=a.getWidth();
		int nY=a.getHeight();
		int nSlices=a.getNSlices();
		int nFrames=a.getNFrames();
		int nChannels=a.getNChannels();

		// All five dimensions must agree; otherwise a message is shown and null is returned.
		if(nX!=b.getWidth() || nY!=b.getHeight() || nSlices!=b.getNSlices() || nFrames!=b.getNFrames() || nChannels!=b.getNChannels()){
			FNTDoutput.message("Subtract: image dimensions do not match, return nothing.");
			return null;
		}
		ImageStack resIms=new ImageStack(nX, nY);
		
		int total=nSlices*nFrames*nChannels;  
		
		double prog=0;
		// The loops nest channel, then frame, then slice, so slices vary fastest, then frames,
		// then channels. This is the "xyztc" order later passed to HyperStackConverter, and it
		// must stay in step with it.
		for(int i=0; i<nChannels;i++){
			for(int j=0;j<nFrames;j++){
				for(int k=0;k<nSlices;k++){
					// This moves the current position of both input images.
					a.setPosition(i+1, k+1, j+1);
					b.setPosition(i+1, k+1, j+1);
					ImageProcessor ip1=a.getProcessor();
					ImageProcessor ip2=b.getProcessor();
					FloatProcessor fp=new FloatProcessor(nX,nY);
					for(int m=0; m<nX; m++){
						for(int n=0; n<nY; n++){
							fp.putPixelValue(m,n,ip1.getPixelValue(m,n)-ip2.getPixelValue(m,n));
						}
					}
					resIms.addSlice(fp);
											
				}
			}
		}
		
		ImagePlus resImp=new ImagePlus("Result of"+a.getTitle()+"-"+b.getTitle(),resIms);
		// A single plane is left as a plain image rather than converted to a hyperstack.
		if(resIms.getSize()>1){
			resImp=HyperStackConverter.toHyperStack(resImp, nChannels, nSlices,nFrames,"xyztc","grayscale");
		}
		return resImp;		 
		
	}

	/**
	 * As with the constant add, the 32-bit duplicate keeps results below zero instead of clipping
	 * them at zero.
	 */
	public static ImagePlus subtract(ImagePlus a, double b){
		Duplicator dp = new Duplicator();
        ImagePlus c = dp.run(a);
        IJ.run(c, "32-bit", "");
        IJ.run(c, "Subtract...", "value="+Double.toString(b));
		return c;
	}

	
	public static ImagePlus multiply(ImagePlus a, ImagePlus b){
		return new ImageCalculator().run("Multiply create 32-bit stack", a, b);
	}

	public static ImagePlus multiply(ImagePlus a, double b){
		Duplicator dp = new Duplicator();
        ImagePlus c = dp.run(a);
        IJ.run(c, "32-bit", ""); 
        IJ.run(c, "Multiply...", "value="+Double.toString(b));
		return c;
	}
	
	
	/**
	 * Each plane is multiplied by b[z-1], where z is its slice taken from convertIndexToPosition
	 * (channel, slice, frame). So b needs one entry per slice. For example, with b={1,2} on a
	 * two-slice stack, every plane of slice 2 is doubled in every channel and frame.
	 */
	public static ImagePlus multiply(ImagePlus a, double[] b){
		Duplicator dp = new Duplicator();
        ImagePlus c = dp.run(a);
        IJ.run(c, "32-bit", "");

        ImageStack ims = c.getStack();
        
        for(int i=0; i<ims.getSize();i++){
        	// Wrapping one plane in a temporary image lets the macro command act on that plane
        	// alone. Its processor is then written back into the stack.
        	ImagePlus tmpImp=new ImagePlus("tmp",ims.getProcessor(i+1));
        	IJ.run(tmpImp,"Multiply...", "value="+Double.toString(b[c.convertIndexToPosition(i+1)[1]-1]));
        	ims.setProcessor(tmpImp.getProcessor(), i+1);
        }
        
        c=new ImagePlus(a.getTitle()+"_mult",ims);
        c.setDimensions(a.getNChannels(), a.getNSlices(), a.getNFrames());
        
		return c;
	}
	
	public static ImagePlus divide(ImagePlus a, ImagePlus b){
		return new ImageCalculator().run("Divide create 32-bit stack", a, b);
	}

	public static ImagePlus divide(ImagePlus a, double b){
		Duplicator dp = new Duplicator();
        ImagePlus c = dp.run(a);
        IJ.run(c, "32-bit", "");
        IJ.run(c, "Divide...", "value="+Double.toString(b));
		return c;
	}

	/**
	 * Only the chosen planes of a duplicate are divided; {0} selects all positions of a dimension.
	 * In sizes, index 2 holds channels, 3 holds slices and 4 holds frames. If any index is out of
	 * range, the input itself is returned, not a copy.
	 */
	public static ImagePlus divide(ImagePlus a, double b, int[] slices, int[] frames, int[]channels){
		int[] sizes=a.getDimensions();
		if(slices.length==1 && slices[0]==0){
			slices=Misc.getSequence(1, sizes[3]);
		}
		if(frames.length==1 && frames[0]==0){
			frames=Misc.getSequence(1, sizes[4]);
		}
		
		if(channels.length==1 && channels[0]==0) {
			channels=Misc.getSequence(1, sizes[2]);
		}
		
		if(ArrayCalc.getMinValue(slices)<1 || ArrayCalc.getMaxValue(slices)>sizes[3]) {
			System.out.println("Subscripts for slices out of bounds.");
			return a;
		}		
		if(ArrayCalc.getMinValue(frames)<1 || ArrayCalc.getMaxValue(frames)>sizes[4]) {
			System.out.println("Subscripts for frames out of bounds.");
			return a;
		}
		if(ArrayCalc.getMinValue(channels)<1 || ArrayCalc.getMaxValue(channels)>sizes[2]) {
			System.out.println("Subscripts for channels out of bounds.");
			return a;
		}
		
		Duplicator dp = new Duplicator();
        ImagePlus c = dp.run(a);
		
		for(int i=0; i<slices.length;i++) {
			for(int j=0; j<frames.length;j++) {
				for(int k=0; k<channels.length;k++) {
					c.setPosition(channels[k],slices[i],frames[j]);
					ImageProcessor ip=c.getProcessor();
					// The duplicate keeps its bit depth here, so 8- and 16-bit planes store the
					// quotient as integers.
					if(b!=0) {
						ip.multiply(1/b);					
					} else {
						// Division by zero: replace the plane by an empty float image
						ip=new FloatProcessor(c.getWidth(),c.getHeight());
						c.setProcessor(ip);
					}
				}
			}
		}
		
		return c;
	}
	
	
	public static ImagePlus invert(ImagePlus a){
		Duplicator dp = new Duplicator();
        ImagePlus c = dp.run(a);
        IJ.run(c, "Invert", "");
		return c;
	}

	/**
	 * Only an 8-bit image qualifies, and only its current plane is tested for holding just 0 and
	 * 255.
	 */
	public static boolean isBinary(ImagePlus a){
		return a.getType()==ImagePlus.GRAY8 && a.getProcessor().isBinary();
	}

	public static boolean isSingleSlice(FNTDimagePlus fimp) {
		return isSingleSlice(fimp.theImage);
	}
	
	public static boolean isSingleSlice(ImagePlus imp) {
		return imp.getNSlices()==1;
	}
	
	/**
	 * Creates an ImagePlus from a 1D data array.
	 */
	public static ImagePlus asImagePlus(String title, double[] data, int width, int height, int nSlices, int nFrames, int nChannels){
		ImageStack imageStack=new ImageStack(width,height);
		FloatProcessor ip=null;
		for(int i=0;i<(nSlices*nFrames*nChannels);i++){
			ip=new FloatProcessor(width,height);
			for(int iX=0;iX<width;iX++){
				for(int iY=0;iY<height;iY++){
					ip.putPixelValue(iX, iY, data[i*height*width+iY*width+iX]);
				}
			}
			imageStack.addSlice(ip);
		}
		
		ImagePlus resImp=new ImagePlus(title,imageStack);	// Create one stack
		resImp.setOpenAsHyperStack(true);
		resImp.setDimensions(nChannels, nSlices, nFrames);
		return resImp;
	}
	
	/**
	 * Returns a subset (defined by the parameters) of a FNTDimagePlus. The image will be titled 'SubHyperStack of ...'
	 */
	public static ImagePlus getSubHyperStack(FNTDimagePlus fimp, int[] slices, int[] frames, int[]channels){
		return getSubHyperStack(fimp.theImage, slices, frames,channels);
	}
	
	/**
	 * Returns a subset (defined by the parameters) of an ImagePlus. The image will be titled 'SubHyperStack of ...'
	 */
	public static ImagePlus getSubHyperStack(ImagePlus imp, int[] slices, int[] frames, int[]channels){
		// getDimensions gives width, height, channels, slices, frames, hence indices 3, 4 and 2
		// below.
		int[] sizes=imp.getDimensions();
		if(slices.length==1 && slices[0]==0){
			slices=Misc.getSequence(1, sizes[3]);
		}
		if(frames.length==1 && frames[0]==0){
			frames=Misc.getSequence(1, sizes[4]);
		}
		
		if(channels.length==1 && channels[0]==0) {
			channels=Misc.getSequence(1, sizes[2]);
		}
		
		if(ArrayCalc.getMinValue(slices)<1 || ArrayCalc.getMaxValue(slices)>sizes[3]) {
			System.out.println("Subscripts for slices out of bounds.");
			return imp;
		}		
		if(ArrayCalc.getMinValue(frames)<1 || ArrayCalc.getMaxValue(frames)>sizes[4]) {
			System.out.println("Subscripts for frames out of bounds.");
			return imp;
		}
		if(ArrayCalc.getMinValue(channels)<1 || ArrayCalc.getMaxValue(channels)>sizes[2]) {
			System.out.println("Subscripts for channels out of bounds.");
			return imp;
		}
		
		ImageStack ims = imp.getImageStack();
		// The keep flags mark the requested planes. Kept planes are copied in stack order, not in
		// the order of the index arrays; for example, slices {3,1} yield slice 1 before slice 3.
		boolean[] keep=new boolean[ims.getSize()];
		Arrays.fill(keep,false);
		
		int slicesToKeep=0;
		for(int i=0;i<slices.length;i++){
			for(int j=0;j<frames.length;j++){
				for(int k=0;k<channels.length;k++){
					int curSliceIdx=imp.getStackIndex(channels[k],slices[i],frames[j]);
					keep[imp.getStackIndex(channels[k], slices[i], frames[j])-1]=true;
					slicesToKeep++;
				}
			}			
		}
		ImageStack resIms=new ImageStack(imp.getWidth(),imp.getHeight());
		for(int i=0;i<ims.getSize();i++){
			if(keep[i]){
				resIms.addSlice(ims.getProcessor(i+1));
			}
			
		}
		ImagePlus resImp=new ImagePlus("SubHyperStack of "+imp.getTitle(),resIms);	// Create one stack
		resImp.setOpenAsHyperStack(true);
		resImp.setDimensions(channels.length, slices.length, frames.length);
		return resImp;
	}
	
	
	/**
	 * Each count c becomes -s*t*ln(1 - c/(t*s)), where t is the dwell time and s the saturation
	 * rate. For example, with t*s=100 and c=50 the result is -100*ln(0.5)≈69.3, and c=0 stays 0.
	 * At c=t*s the logarithm is of zero and the result is infinite; above that it is NaN.
	 */
	public static ImagePlus saturationCorrection(ImagePlus img, double dwell_time, double saturation_rate){
		
		boolean silent=IJ.getInstance()==null;
		
		int nX=img.getWidth();
		int nY=img.getHeight();
		int nSlices=img.getNSlices();
		int nFrames=img.getNFrames();
		int nChannels=img.getNChannels();
		ImageStack resIms=new ImageStack(nX, nY);
		
		int total=nSlices*nFrames*nChannels;  
		
		double prog=0;
		FNTDoutput.message("Saturation correction...");
		// This uses the same channel, frame, slice nesting and "xyztc" conversion as subtract, and
		// it likewise moves the input's current position.
		for(int i=0; i<nChannels;i++){
			for(int j=0;j<nFrames;j++){
				for(int k=0;k<nSlices;k++){
					FNTDoutput.updateProgress(prog++,total);
					img.setPosition(i+1, k+1, j+1);
					ImageProcessor ip1=img.getProcessor();
					FloatProcessor fp=new FloatProcessor(nX,nY);
					for(int m=0; m<nX; m++){
						for(int n=0; n<nY; n++){		
							double count_rate = ip1.getPixelValue(m,n);
							count_rate=1-(count_rate/(dwell_time*saturation_rate));
							count_rate=-1*saturation_rate*dwell_time*Math.log(count_rate);
							fp.putPixelValue(m,n,count_rate);
						}
					}
					resIms.addSlice(fp);
											
				}
			}
		}
		FNTDoutput.finishMessage("Done", false);
		ImagePlus resImp=new ImagePlus(img.getTitle()+" (sat. corrected)",resIms);
		if(resIms.getSize()>1){
			resImp=HyperStackConverter.toHyperStack(resImp, nChannels, nSlices,nFrames,"xyztc","grayscale");
		}
		return resImp;	
	}
	
	public static ImagePlus getAdjustedCountrateImage(ImagePlus img, double dwell_time, double laser_power, double laser_exponent){
		
		int nX=img.getWidth();
		int nY=img.getHeight();
		int nSlices=img.getNSlices();
		int nFrames=img.getNFrames();
		int nChannels=img.getNChannels();
		ImageStack resIms=new ImageStack(nX, nY);
		
		int total=nSlices*nFrames*nChannels;  
		
		double prog=0;
		FNTDoutput.message("DWELL-TIME/LASER-POWER COMPENSATION");
		for(int i=0; i<nChannels;i++){
			for(int j=0;j<nFrames;j++){
				for(int k=0;k<nSlices;k++){
					FNTDoutput.updateProgress(prog/total);
					prog++;
					img.setPosition(i+1, k+1, j+1);
					ImageProcessor ip1=img.getProcessor();
					FloatProcessor fp=new FloatProcessor(nX,nY);
					// The factor is (P/0.1)^k, and each pixel becomes pixel*factor/(P*t). For
					// example, with P=0.2, k=2 and t=0.5 the factor is 4 and the divisor is 0.1,
					// so each pixel is multiplied by 40.
					double laser_factor=Math.pow(laser_power/0.1, laser_exponent);
					for(int m=0; m<nX; m++){
						for(int n=0; n<nY; n++){		
							fp.putPixelValue(m,n,ip1.getPixelValue(m,n)*laser_factor/(laser_power*dwell_time));
						}
					}
					resIms.addSlice(fp);
											
				}
			}
		}
		FNTDoutput.finishMessage("Done",false);
		
		ImagePlus resImp=new ImagePlus(img.getTitle()+" (adj. count-rate)",resIms);
		if(resIms.getSize()>1){
			resImp=HyperStackConverter.toHyperStack(resImp, nChannels, nSlices,nFrames,"xyztc","grayscale");
		}
		return resImp;	
	}
	
	
}
