/*
 * Finds spots in every channel, frame and slice of an image and then joins them into tracks, with
 * the constructor running track before link. track gives each plane its own TrackUnit holding a
 * copied processor, runs them all on a thread pool, waits on a shared latch and gathers their
 * frames into a new FNTDtrackSpots in field ft. link then reads ft: single-slice data makes every
 * spot its own track, while multi-slice data is linked per channel and frame, optionally relinked,
 * and finally filtered.
 */
package fntd.core.misc;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDexception;
import fntd.core.output.FNTDoutput;
import fntd.core.tracking.FNTDtrackSpot;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.KouwenbergLinker;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mosaic.core.detection.FeaturePointDetector;
import mosaic.core.detection.MyFrame;

public class TrackAndLink
{

	ImagePlus img;
	FNTDoptions options;
	FNTDtrackSpots ft;
	
	public TrackAndLink(ImagePlus img, FNTDoptions options) throws FNTDexception, InterruptedException {
		this.img=img;
		this.options=options;
		// This value is replaced inside track, and link reads ft, so track has to run first.
		ft=new FNTDtrackSpots();
		track();
		link();
	}
	
	public FNTDtrackSpots getResult() {
		return ft;
	}
	
	public static FNTDtrackSpots getResult(ImagePlus img, FNTDoptions options) throws FNTDexception, InterruptedException {
		TrackAndLink tl=new TrackAndLink(img, options);
		return tl.getResult();
	}
	
	private void track() throws InterruptedException {
		int nFrames = img.getNFrames();
		int nChannels = img.getNChannels();
		int nSlices = img.getNSlices();
		int totalSlices = nFrames * nChannels * nSlices;

		MyFrame[][][] myFrames = new MyFrame[nChannels][nFrames][nSlices];

		FNTDoutput.startMessage("Finding trackspots...");
		
		boolean parallel=true;
		if (parallel) {
			/* ###### HAS TO BE GUARANTEED THAT ALL THREADS ARE RUNNING AT ONCE : THREAD POOL SIZE HAS TO BE THE NUMBER OF RUNNABLES OTHERWISE PROGRAM CAN HANG */
			ExecutorService exec = Executors.newFixedThreadPool(totalSlices);

			/* for each slice we use a thread */
			CountDownLatch latch = new CountDownLatch(totalSlices);

			// Units are stored in channel, frame, slice order, and the collection loop below must
			// walk the same order to read them back.
			TrackUnit[] runnables = new TrackUnit[totalSlices];

			int rIndex = 0;
			for (int channelIdx = 0; channelIdx < nChannels; channelIdx++) {
				for (int frameIdx = 0; frameIdx < nFrames; frameIdx++) {
					for (int sliceIdx = 0; sliceIdx < nSlices; sliceIdx++) {

						/* run it in a thread */
						img.setPosition(channelIdx + 1, sliceIdx + 1, frameIdx + 1);
						// TrackUnit duplicates the processor it is given, so the next setPosition
						// call does not change the pixels an earlier unit will work on.
						runnables[rIndex++] = new TrackUnit(channelIdx, frameIdx, sliceIdx, img.getProcessor(), options);
					}
				}
			}

			FNTDoutput fp = new FNTDoutput();
			// The progress thread is given the same latch that the units count down.
			fp.startProgressThread(latch, totalSlices);

			
			for (TrackUnit r : runnables) {
				r.setLatch(latch);
				exec.execute(r);
			}

			// Each unit counts down once at the end of run, so this returns only after every unit
			// has set its frame.
			latch.await();
			exec.shutdown();
			fp.stopProgressThread();
			
			rIndex = 0;
			/* now collect the results */
			for (int i = 0; i < nChannels; i++) {
				for (int j = 0; j < nFrames; j++) {
					for (int k = 0; k < nSlices; k++) {
						// Index is channel*nFrames*nSlices + frame*nSlices + slice; with 2 frames
						// and 3 slices, [0][1][2] reads unit 5.
						myFrames[i][j][k] = runnables[rIndex++].getResultingTracks();
					}
				}
			}
			
		}
		else {
			//Alternative non-parallel thingy
			
			for (int channelIdx = 0; channelIdx < nChannels; channelIdx++) {
				for (int frameIdx = 0; frameIdx < nFrames; frameIdx++) {
					for (int sliceIdx = 0; sliceIdx < nSlices; sliceIdx++) {
						Executor exec = Executors.newSingleThreadExecutor();
						img.setPosition(channelIdx+1, sliceIdx+1, frameIdx+1);
						TrackUnit runnable = new TrackUnit(channelIdx, frameIdx, sliceIdx, img.getProcessor(), options);
						CountDownLatch latch = new CountDownLatch(1);
						runnable.setLatch(latch);
						exec.execute(runnable);
						latch.await();
						myFrames[channelIdx][frameIdx][sliceIdx] =runnable.getResultingTracks();
						
					}
				}
			}
		}
		ft=new FNTDtrackSpots(myFrames, options);
		FNTDoutput.finishMessage("Total number of trackspots found: "+ft.getNTrackSpots(), true);
	}
	
	
	/**
	 * One unit of work: a one-slice stack copied from a single plane, from which run detects
	 * feature points and stores them as a MyFrame.
	 */
	public class TrackUnit implements Runnable
	{

		/* slice no */
		private final int sliceNo;

		/* channel no */
		private final int channelNo;
		
		/* frame no */
		private final int frameNo;

		/* latch */
		private CountDownLatch latch;
		
		private final ImageStack curSlice;

		private final FNTDoptions fo;

		private MyFrame resultingFrame;
		
		
		public TrackUnit(int orgChannelNo, int orgFrameNo, int orgSliceNo, ImageProcessor orgIp, FNTDoptions orgFo)
		{
			channelNo = orgChannelNo;
			frameNo = orgFrameNo;
			sliceNo = orgSliceNo;
			fo = orgFo;
			
			/* TODO NEEDED? copy data */
			
			curSlice = new ImageStack(orgIp.getWidth(), orgIp.getHeight());
			curSlice.addSlice(orgIp.duplicate());
		}

		public MyFrame getResultingTracks()
		{
			return resultingFrame;
		}
		
		/**
		 * This must be set before run, because run counts the latch down when it finishes.
		 */
		public void setLatch(CountDownLatch latch)
		{
			this.latch = latch;
		}

		@Override
		public void run()
		{

			/* detect feature points */
			float imageMin = (float) curSlice.getProcessor(1).getMin();
			float imageMax = (float) curSlice.getProcessor(1).getMax();

			FeaturePointDetector fpd = new FeaturePointDetector(imageMax,imageMin);
			// An absolute threshold is passed as the fourth detector value with the second set to
			// zero; otherwise it goes in as the second value divided by 100, so 5 becomes 0.05.
			if (fo.trackerOptions.absoluteThreshold) fpd.setDetectionParameters((float)fo.trackerOptions.cut, 0.0f, fo.trackerOptions.rad, (float)fo.trackerOptions.threshold, true);	
			else fpd.setDetectionParameters((float)fo.trackerOptions.cut, (float)fo.trackerOptions.threshold/100.0f, fo.trackerOptions.rad, 0.0f, false);		 	

			resultingFrame = new MyFrame(1);
			resultingFrame.setParticles(fpd.featurePointDetection(curSlice));
			FNTDoutput.message("No of particles in (C "+(channelNo+1)+" | F "+(frameNo+1)+" | S "+(sliceNo+1)+"): "+resultingFrame.getParticles().size());
			
			// Counting down last means the result is already stored when the waiting thread reads
			// it.
			latch.countDown();
		}

	}
	
	/**
	 * Links the trackspots in each frame to particles; with different method depending on the number of stacks
	 */
	private void link() 
	{
		FNTDoutput.startMessage("Linking trackspots...");
		int nChannels = ft.getNChannels();
		int nFrames = ft.getNFrames();
		int nSlices = ft.getNSlices();
		int trackNo=1;
		// With one slice there is nothing to link across slices, so tracks are just numbered.
		if (nSlices==1) {
			System.out.println("\n Single slice data found - interpreting all trackspots as tracks.\n");
			/* Single slice, no tracking */
			for (int i = 0; i < nChannels; i++)
			{
				for (int j = 0; j < nFrames; j++)
				{
					for (int k = 0; k < nSlices; k++)
					{
						// trackNo keeps rising across all channels and frames, so 2 spots in frame
						// 1 and 3 in frame 2 get numbers 1 to 5.
						for (FNTDtrackSpot p : ft.trackspots[i][j][k]) { p.trackNo=trackNo++; p.filteredTrack=FNTDtrackSpot.FILTERED_TRACK_NO; } //each particle is its own track
					}
				}
			}
		}
		else {
			/* we have a SPT */
			for (int i = 0; i < nChannels; i++) {
				for (int j = 0; j < nFrames; j++) {
					/* do the work */
					/* TODO re-linker */
					new KouwenbergLinker().linkParticles((ft.trackspots[i][j]), options.linkerOptions);

					// The count before relinking is kept so that the number of tracks merged by
					// relinking can be printed.
					int old_length = ft.getNTracks(i, j); 
					FNTDoutput.message("Tracks found in (C "+(i+1)+" | F "+(j+1)+"):    "+(old_length));

					/* relink it again, discard if the result is the same */
					if(options.linkerOptions.relink)
					{
						/* re-linker */
						KouwenbergLinker.reLinkTrajectories(ft.getTracks(i,j), (ft.trackspots[i][j]), options.linkerOptions);
						FNTDoutput.message("Tracks relinked in (C "+(i+1)+" | F "+(j+1)+"): "+(old_length-ft.getNTracks(i, j)));
					}
				}
			}
			// Filtering runs only on the multi-slice branch, since the single-slice branch sets
			// filteredTrack on each spot directly.
			ft.findFilteredTracks(options);
			FNTDoutput.finishMessage("Total number of tracks found: "+ft.getNTracks(), true);
		}
	}	
}
