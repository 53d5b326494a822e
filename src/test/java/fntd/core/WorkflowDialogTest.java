package fntd.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fntd.SampleImage;
import fntd.core.options.FNTDoptions;

import ij.ImagePlus;
import ij.WindowManager;

import java.awt.Button;
import java.awt.event.ActionEvent;

import org.junit.After;
import org.junit.Test;

public class WorkflowDialogTest {

	private static void press(Button button) {
		assertTrue(button.getLabel(), button.isEnabled());
		button.getActionListeners()[0].actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
	}

	@After
	public void closeAll() {
		WindowManager.closeAllWindows();
	}

	@Test
	public void preprocessIdentifyAndEvaluateThroughTheDialogButtons() throws Exception {
		FNTDoptions options = new FNTDoptions(false);
		options.sampleID = "T";
		FNTDworkflow wf = new FNTDworkflow(options, SampleImage.make());
		WorkflowDialog dialog = new WorkflowDialog("FNTD Analysis Workflow", wf);
		assertFalse(dialog.loadImageButton.isEnabled());

		press(dialog.preprocessButton);
		assertEquals("T - preprocessed", wf.nimg.getTitle());
		assertEquals(8, dialog.avgImg.getNSlices() * dialog.avgImg.getNFrames() * 2);
		assertNotNull(WindowManager.getImage("T - background"));

		// a run that finds nothing warns and keeps "Evaluate" off; the run number counts on
		wf.options.trackerOptions.absoluteThreshold = true;
		wf.options.trackerOptions.threshold = 1e9;
		press(dialog.trackButton);
		assertEquals(0, wf.ft.getNTrackSpots());
		assertFalse(dialog.evaluateButton.isEnabled());
		assertEquals("Identify tracks (run 2)", dialog.trackButton.getLabel());

		wf.options.trackerOptions = new FNTDoptions(false).trackerOptions;
		press(dialog.trackButton);
		int nSpots = wf.ft.getNTrackSpots();
		assertTrue(wf.ft.getNTracks() > 0);
		assertEquals("T - run 2", wf.nimg.getTitle());
		assertEquals(nSpots, wf.nimg.getOverlay().size());
		assertEquals(nSpots, dialog.avgImg.getOverlay().size());
		assertEquals(2, dialog.trackingResults.size());
		assertEquals(nSpots, dialog.trackingResults.getValue("trackspots found", 1), 0);

		press(dialog.evaluateButton);
		assertEquals(nSpots, dialog.trackspotsRawResults.size());
		assertEquals(wf.dfTracks.getProperties()[0].length, dialog.tracksResults.size());
		assertTrue(dialog.tracksResults.size() > 0);
		assertEquals(wf.dfTrackspots.getNTrackSpots(), dialog.trackspotsResults.size());
	}
}
