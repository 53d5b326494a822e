package fntd.core;

import fntd.core.corrections.AngularDependencyCorrector;
import fntd.core.corrections.FOVnonUniformityCorrector;
import fntd.core.corrections.SensitivityFluctuationCorrector;
import fntd.core.corrections.SphericalAbberationCorrector;
import fntd.core.misc.ImagePreProcessor;
import fntd.core.misc.TrackAndLink;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDexception;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;

import ij.ImagePlus;

import java.io.IOException;

/**
 * Managing class for the FNTD analysis workflow.
 *
 */
public class FNTDworkflow {
	final boolean fromResults;
	
	FNTDoptions options;
	
	ImagePlus 			img = null;
	ImagePlus 			bimg = null;
	ImagePlus 			nimg = null;
	FNTDtrackSpots 	ft;
	TrackspotResults 	dfTrackspotsRaw;
	TrackspotResults 	dfTrackspots;
	TrackResults			dfTracks;

	/**
	 * Creates an object for executing the FNTD image analysis workflow.
	 * @param options FNTDoptions instance mainly holding the FNTD calibration information.
	 * @param img ImagePlus object which should be analyzed.
	 */
	public FNTDworkflow(FNTDoptions options, ImagePlus img)
	{
		fromResults = false;
		this.img = img;
		this.options = new FNTDoptions(options);
	}
	
	/**
	 * Creates an object for executing the FNTD workflow for an ImageJ results table.
	 * In this case, the tracking part is skipped and the table is directly used.
	 * @param options FNTDoptions instance holding the FNTD calibration information.
	 * @param filename File to the ImageJ results table in .txt format.
	 */
	public FNTDworkflow(FNTDoptions options, String filename)
	{
		fromResults = true;
		this.options = new FNTDoptions(options);
		
		dfTrackspotsRaw = new TrackspotResults(filename, options);
	}

	public FNTDworkflow(FNTDoptions options, TrackspotResults orgResults) {
		fromResults = true;
		this.options = new FNTDoptions(options);
		
		dfTrackspotsRaw = new TrackspotResults(orgResults, options);
	}

	//	GETTER -----------------------------------------------------------------------------------------
	
	/**
	 * @return The copy of the FNTDoptions instance given to the workflow object.
	 */
	public FNTDoptions getOptions(){
		return options;
	}

	/**
	 * This is the original/raw image passed to the FNTDworkflow during creation.
	 * @return Original input image (no processing)
	 */
	public ImagePlus getOriginalImage(){
		return img;
	}
	
	/**
	 * 
	 * @return Image with background removed
	 */
	public ImagePlus getResultingImage(){
		return nimg;
	}
	
	/**
	 * Note: This is only filled during the normal workflow process (not from ImageJ result table).
	 * @return Image with removed, subtracted background created by the FNTDbackgroundSubtractor class.
	 */
	public ImagePlus getBackgroundImage(){
		return bimg;
	}
	
	public FNTDtrackSpots getResultingTracks(){
		return ft;
	}

	public TrackspotResults getTrackspotResults(){
		return dfTrackspots;
	}
	
	public TrackspotResults getTrackspotResultsRaw(){
		return dfTrackspotsRaw;
	}
	
	public TrackResults getTrackResults(){
		return dfTracks;
	}
	
	/**
	 * Runs the core tasks of the workflow.
	 * It sets up the corresponding corrector classes and provides the, most computing-extensive 
	 * part of the workflow. It is without any user interaction and thus directly accessable from
	 * potential scripting approaches. 
	 */
	/*	WORKFLOW MAIN CALL  ------------------------------------------------------------------------------
	 * The core workflow calls are directly called. No user-specific interactions have to be done.
	*/
	public void run() throws FNTDexception, IOException, InterruptedException
	{
		//Start with the image if any.
		//It consists of:
		//1) Background Subtraction
		//2) Spot Detection
		//3) Spot Tracking/Linking
		//Else, start directly any further analysis
		if(!fromResults){
			//Background subtraction
			ImagePreProcessor ipp = new ImagePreProcessor(img, options);
			nimg = ipp.getProcessedNetImage();
			bimg = ipp.getBackgroundImage();
			
			//TRACKING
			//Source image
			ft = TrackAndLink.getResult(nimg, options);			

			dfTrackspotsRaw = new TrackspotResults(ft, options, img , nimg, bimg);
		}
		
		//and one way or the other, start analysis from results:
		dfTrackspots =  new TrackspotResults(dfTrackspotsRaw, true);		
		
		//Start with spherical abberation
		SphericalAbberationCorrector sac = new SphericalAbberationCorrector(dfTrackspots, options);
		dfTrackspots = sac.getCorrectedResults();
		
		//Now track results
		dfTracks = new TrackResults(dfTrackspots, options);
		
		//Angular dependency
		AngularDependencyCorrector adc = new AngularDependencyCorrector(dfTracks, options);
		dfTracks = adc.getCorrectedResults();
		
		//Intensity Corrections for sensitivity fluctuations
		SensitivityFluctuationCorrector sfc = new SensitivityFluctuationCorrector(dfTracks, options);
		dfTracks = sfc.getCorrectedResults();
		
		//Intensity Non-uniformity over the FOV
		FOVnonUniformityCorrector fnc = new FOVnonUniformityCorrector(dfTracks, options);
		dfTracks = fnc.getCorrectedResults();
	}
	
	/*	WORKFLOW MAIN CALL  ------------------------------------------------------------------------------
	 * This method is the core function invoking the interactive FNTD analysis. It uses the methods 
	 * from this very class in combination with dialogs and graphical representations to control the
	 * analysis process.
	 * @throws InterruptedException 
	 */	
	public void runInteractively() throws FNTDexception, InterruptedException
	{
		WorkflowDialog mainDialog = new WorkflowDialog("FNTD Analysis Workflow", this);
		mainDialog.showDialog();
		
		//Windows and images cleanup
		if(img!=null)img.close();		
		if(bimg!=null)bimg.close();
		if(nimg!=null)nimg.close();
		if(mainDialog.avgImg!=null)mainDialog.avgImg.close();
		mainDialog.tracksResults=null;
	}
}
