/*
 * Exercises the workflow dialog's buttons in order: preprocess, identify with a run that finds
 * nothing, identify again, then evaluate, checking titles, overlays and result tables along the
 * way. A second test starts the Analysis menu command with no image, so the dialog loads the image
 * by sample ID from the data path; after identifying tracks it exits the dialog and checks that
 * the plugin thread ends.
 */
package fntd.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fntd.SampleImage;
import fntd.core.options.FNTDoptions;
import fntd.interfaces.imagej.PluginsMenu;

import ij.Executer;
import ij.IJ;
import ij.WindowManager;
import ij.io.FileSaver;

import java.awt.Button;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

public class WorkflowDialogTest {

	/**
	 * Fails with the button's label when the button is disabled, then calls only its first
	 * listener, on the calling thread.
	 */
	private static void press(Button button) {
		assertTrue(button.getLabel(), button.isEnabled());
		button.getActionListeners()[0].actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
	}

	@After
	public void closeAll() {
		// Closes the image and result windows a test leaves open.
		WindowManager.closeAllWindows();
	}

	@Test
	public void preprocessIdentifyAndEvaluateThroughTheDialogButtons() throws Exception {
		FNTDoptions options = new FNTDoptions(false);
		options.sampleID = "T";
		FNTDworkflow wf = new FNTDworkflow(options, SampleImage.make());
		WorkflowDialog dialog = new WorkflowDialog("FNTD Analysis Workflow", wf);
		// The load button is off, because the workflow was given an image.
		assertFalse(dialog.loadImageButton.isEnabled());

		press(dialog.preprocessButton);
		assertEquals("T - preprocessed", wf.nimg.getTitle());
		assertEquals(8, dialog.avgImg.getNSlices() * dialog.avgImg.getNFrames() * 2);
		assertNotNull(WindowManager.getImage("T - background"));

		// a run that finds nothing warns and keeps "Evaluate" off; the run number counts on
		wf.options.trackerOptions.absoluteThreshold = true;
		// An absolute threshold of 1e9 lets no trackspot pass.
		wf.options.trackerOptions.threshold = 1e9;
		press(dialog.trackButton);
		assertEquals(0, wf.ft.getNTrackSpots());
		assertFalse(dialog.evaluateButton.isEnabled());
		// The label counts on to run 2 even though the first run found nothing.
		assertEquals("Identify tracks (run 2)", dialog.trackButton.getLabel());

		// Restores the default tracker options so that the next run finds tracks.
		wf.options.trackerOptions = new FNTDoptions(false).trackerOptions;
		press(dialog.trackButton);
		int nSpots = wf.ft.getNTrackSpots();
		assertTrue(wf.ft.getNTracks() > 0);
		assertEquals("T - run 2", wf.nimg.getTitle());
		// One overlay item per trackspot appears on both the preprocessed image and the averaged
		// image.
		assertEquals(nSpots, wf.nimg.getOverlay().size());
		assertEquals(nSpots, dialog.avgImg.getOverlay().size());
		assertEquals(2, dialog.trackingResults.size());
		// Row 1 belongs to the second run.
		assertEquals(nSpots, dialog.trackingResults.getValue("trackspots found", 1), 0);

		press(dialog.evaluateButton);
		assertEquals(nSpots, dialog.trackspotsRawResults.size());
		assertEquals(wf.dfTracks.getProperties()[0].length, dialog.tracksResults.size());
		assertTrue(dialog.tracksResults.size() > 0);
		assertEquals(wf.dfTrackspots.getNTrackSpots(), dialog.trackspotsResults.size());
	}

	@Test
	public void analysisWithoutImageLoadsTheImageBySampleId() throws Exception {
		// Closes any open image so that the dialog starts without one.
		WindowManager.closeAllWindows();
		File data = Files.createTempDirectory(Paths.get("target"), "data").toFile();	// relative to the user directory
		new FileSaver(SampleImage.make()).saveAsTiff(new File(data, "T.tif").getPath());
		FNTDoptions options = new FNTDoptions(false);
		options.sampleID = "T";
		options.runOptions.dataPath = data.getPath();
		// The options are stored before the command starts, because the command is given no
		// options object here.
		options.toPrefs();
		PluginsMenu.install();
		Thread plugin = new Thread(() -> new Executer("Analysis").run());	// the menu command, as ImageJ runs it
		plugin.start();
		WorkflowDialog dialog = null;
		// Waits up to 100 × 100 ms for the workflow dialog to show.
		for (int i = 0; i < 100 && dialog == null; i++, IJ.wait(100))
			for (Window w : Window.getWindows())
				if (w instanceof WorkflowDialog && w.isShowing()) dialog = (WorkflowDialog) w;
		assertNotNull(dialog);

		// "Cancel" leaves the button on for the next try
		Thread cancel = OptionsButtonsTest.answer("Cancel", 1);
		press(dialog.loadImageButton);
		cancel.join(10000);
		Thread yes = OptionsButtonsTest.answerYes(1);
		press(dialog.loadImageButton);
		yes.join(10000);
		// The loaded file has the 8 slices of the sample it was saved from.
		assertEquals(8, WindowManager.getImage("T.tif").getNSlices());
		press(dialog.preprocessButton);
		press(dialog.trackButton);
		assertTrue(dialog.evaluateButton.isEnabled());

		// Takes the second of the dialog's buttons, which is the one that exits.
		Button exit = dialog.getButtons()[1];
		EventQueue.invokeAndWait(() -> press(exit));	// clicked: disposing the dialog from here would deadlock
		plugin.join(10000);
		// The plugin thread ends once the dialog has been exited.
		assertFalse(plugin.isAlive());
	}
}
