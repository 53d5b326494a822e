package fntd.core.misc;

import fntd.core.options.FNTDoptions;
import fntd.core.options.SampleOptions;

public class ActualDepthFinder {
	SampleOptions so;
	double[] sliceNo;
	double[] xPos_px;
	double[] yPos_px;
	double[] actualDepths_um;

	
	public ActualDepthFinder(double[] sliceNo, double[] xPos_px, double[] yPos_px, FNTDoptions options) {
		this.so=options.sampleOptions;
		this.sliceNo=sliceNo;
		this.xPos_px=xPos_px;
		this.yPos_px=yPos_px;
		
		this.actualDepths_um=new double[sliceNo.length];
		
		for(int i=0;i<sliceNo.length;i++) {
			actualDepths_um[i]=compute(sliceNo[i], xPos_px[i], yPos_px[i]);			
		}
	}	

	private double compute(double curSliceNo, double curXPos_px, double curYPos_px) {
		double zPos_um=(curSliceNo-1)*so.voxelSize_z_um;
		
		zPos_um+=so.surfaceParam_zOffset_um;				
		zPos_um+=so.surfaceParam_imageOffset_um;			
		zPos_um-=so.surfaceParam_xzSlopeOffset*curXPos_px*so.voxelSize_x_um;		
		zPos_um-=so.surfaceParam_xzSlopeOffset*curYPos_px*so.voxelSize_y_um;
		
		
		double f_s_p=zPos_um*(so.opticalParam_n2-so.opticalParam_n1)/so.opticalParam_n1;
		double b=1.145+(1/(0.65+(1.145*Math.abs(f_s_p))));
		
		double a=1/Math.sqrt(1-((so.opticalParam_NumAp/so.opticalParam_n1)*(so.opticalParam_NumAp/so.opticalParam_n1)));
		
		return zPos_um+Math.min(a,b)*f_s_p;
		
	}
	
	
	public double[] getActualDepths_um() {
		return actualDepths_um;
	}

	
	/**
	 * Returns the actual depth based on the slice no (z-stack) of a fluorescence emitter and its position within the sample.
	 * The corresponding positional and nominal shift are corrected using SampleOptions.
	 * @param sliceNo The slice (1...Nz) on which the molecule appears. Note: Each slice is associated with a specific depth when scanning the sample.
	 */
	public static double[] getActualDepths_um(double[] sliceNo, double[] xPos_px, double[] yPos_px, FNTDoptions options) {
		ActualDepthFinder adf=new ActualDepthFinder(sliceNo,xPos_px,yPos_px,options);
		return adf.getActualDepths_um();
	}
	
}
