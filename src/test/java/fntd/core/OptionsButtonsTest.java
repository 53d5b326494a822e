/*
 * Drives the workflow dialog's option buttons without user input. The thread is renamed so that
 * ImageJ hands it the macro options set for it, each press supplies a dialog's answers that way,
 * and the button listeners run directly on the test thread. The tests cover option dialogs with a
 * save and load round trip, an import from an R-package XML plus two spreadsheets, and loading raw
 * results against a matching and a mismatched image. Helper threads click the Yes/No/Cancel
 * dialogs that would otherwise block a press.
 */
package fntd.core;

import static fntd.core.options.FNTDoptionsTest.assertSameValues;
import static fntd.core.options.FNTDoptionsTest.changeAll;
import static fntd.core.options.FNTDoptionsTest.parts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fntd.SampleImage;
import fntd.core.options.FNTDoptions;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.gui.YesNoCancelDialog;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The option buttons of the workflow dialog, answered in macro mode. */
public class OptionsButtonsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	String threadName;
	List<WorkflowDialog> dialogs = new ArrayList<WorkflowDialog>();
	FNTDworkflow wf;

	@Before
	public void macroThread() {
		// The original name is kept so that cleanUp can restore it after the test.
		threadName = Thread.currentThread().getName();
		// ImageJ's Macro.getOptions returns options only to threads whose name starts with
		// "Run$_".
		Thread.currentThread().setName("Run$_options");
	}

	@After
	public void cleanUp() {
		// Clears the answers so that no later test on this thread picks up leftover macro options.
		Macro.setOptions(Thread.currentThread(), null);
		Thread.currentThread().setName(threadName);
		// Disposes every dialog made through dialog(), including those from earlier steps of a
		// test.
		for (WorkflowDialog d : dialogs) d.dispose();
	}

	WorkflowDialog dialog(FNTDoptions options) throws Exception {
		return dialog(options, null);
	}

	WorkflowDialog dialog(FNTDoptions options, ImagePlus img) throws Exception {
		// Keeps the last workflow in wf, because the tests read its options after pressing
		// buttons.
		wf = new FNTDworkflow(options, img);
		WorkflowDialog d = new WorkflowDialog("FNTD Analysis Workflow", wf);
		dialogs.add(d);
		return d;
	}

	/**
	 * Searches nested containers depth first and compares labels after trim, so padded labels
	 * match; it returns null when no button has the label.
	 */
	static Button button(Container c, String label) {
		for (Component child : c.getComponents()) {
			if (child instanceof Button && ((Button) child).getLabel().trim().equals(label)) return (Button) child;
			if (child instanceof Container) {
				Button b = button((Container) child, label);
				if (b != null) return b;
			}
		}
		return null;
	}

	static void press(WorkflowDialog d, String label, String macro) {
		// A null macro clears the options, as the clipboard press does, which needs no answers.
		Macro.setOptions(Thread.currentThread(), macro);
		// The button must exist, otherwise b.getActionListeners throws a NullPointerException.
		Button b = button(d, label);
		// Every listener runs synchronously here, so any modal dialog it opens must be answered
		// from another thread.
		for (ActionListener l : b.getActionListeners()) l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
	}

	@Test
	public void optionDialogsChangeOptionsAndSaveThenLoadRestoresThem() throws Exception {
		WorkflowDialog d = dialog(new FNTDoptions(false));
		// Each macro string answers that dialog's fields by key, with a bare key meaning a ticked
		// checkbox.
		press(d, "Sample Options...", "sample=S short=s device=LSM data=Calibration x=0.1 y=0.2 z=2.5");
		press(d, "Processing Options...", "remove_first_slice min_trackspots=4 min_slices=5 evaluation_radius=2.5 "
				+ "critical_distance=1.5 amplitude_method=Gauss.volume width_method=min");
		press(d, "Tracker Options...", "particle=4 cut-off=2.5 use threshold=0.8");
		press(d, "Linker Options...", "link_range=2 max_displacement=7 radius=4 distance_weight=0.5 intensity_weight=0.6 "
				+ "velocity_weight=0.7 angle_weight=0.8 max_angle=45 angle_history=5 relink relink_cost_factor=1.2 relink_distance=12");
		press(d, "Correction Options...", "background_subtraction=Gauss window_size=30 spherical_aberration=Normalization "
				+ "reference_slice=3 angular_dependency fov_non-uniformity");
		press(d, "Batch Options...", "data_path=img meta_data_file=m.xlsx tracking_parameter_file=t.xlsx");
		FNTDoptions o = wf.getOptions();
		assertEquals(0.2, o.sampleOptions.voxelSize_y_um, 0);
		assertEquals("Calibration", o.sampleOptions.dataType);
		assertTrue(o.processingOptions.removeFirstSlice);
		assertEquals(5, o.processingOptions.minNoSlices);
		assertEquals("Gauss.volume", o.processingOptions.amplitudeMethod);
		assertEquals("min", o.processingOptions.widthMethod);
		assertEquals(0.8, o.trackerOptions.threshold, 0);
		assertEquals(45, o.linkerOptions.maxAngle, 0);
		assertEquals(12, o.linkerOptions.relink_distance, 0);
		assertTrue(o.linkerOptions.relink);
		assertEquals("Gauss", o.correctionOptions.correctionBackground);
		assertEquals(30, o.correctionOptions.backgroundWindowSize);
		assertEquals(3, o.correctionOptions.referenceSlice);
		// The correction macro names fov_non-uniformity but no sensitivity key, so one checkbox
		// ends up on and the other off.
		assertTrue(o.correctionOptions.correctFOVnonUniformity && !o.correctionOptions.correctSensitivityFluctuation);
		assertEquals("t.xlsx", o.runOptions.trackingParFile);

		// A copy is taken before saving, because the presses that follow change wf's options in
		// place.
		FNTDoptions saved = new FNTDoptions(o);
		String path = new File(tmp.getRoot(), "S1.xml").getPath();
		press(d, "Save Options to File...", "path=" + path);
		// Changing options between save and load gives the load something to undo.
		press(d, "Processing Options...", "min_trackspots=9 amplitude_method=Sum");
		press(d, "Load Options from File...", "path=" + path);
		assertSameValues(parts(saved), parts(wf.getOptions()));
	}

	@Test
	public void importButtonReadsRpackageXmlMetaDataAndPastedTrackingLine() throws Exception {
		// the tracking line as "Copy tracking options to clipboard" builds it
		FNTDoptions source = new FNTDoptions(false);
		// The sample ID has to match a row of the metadata sheet and of the tracking sheet written
		// below.
		source.sampleID = "B2";
		changeAll(source.trackerOptions, source.linkerOptions);
		source.processingOptions.evaluationRadius = 2.5;
		source.processingOptions.criticalDistance = 1.5;
		source.processingOptions.minNoTrackspots = 4;
		source.processingOptions.minNoSlices = 6;
		// The copied line is read back from the system clipboard, so this test needs a desktop
		// clipboard.
		press(dialog(source), "Copy tracking options to clipboard", null);
		String line = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);

		File dir = tmp.getRoot();
		// The XML file uses the dotted element and attribute names of the R-package format; the
		// importer reads device, voxel size, surface offset and calibration from it.
		Files.write(new File(dir, "r.xml").toPath(), ("<FNTD.Processing.Options short.description=\"rpkg\">"
				+ "<samples device=\"LSM\"/><voxel.size x.um=\"0.1\" z.um=\"2.5\"/><surface.param z.offset.um=\"4.5\"/>"
				+ "<analyzing calibration.function=\"linear\"/><calibration.coefs a=\"1.5\" b=\"2.5\" c=\"0.5\"/>"
				+ "</FNTD.Processing.Options>").getBytes("UTF-8"));
		// The header row is followed by one row per ID, and the "sample=B2" answer picks the B2
		// row.
		writeXlsx(new File(dir, "meta.xlsx"), "ID\tbeam.particle\tbeam.energy.MeV.u\tn2\ttilt.correction",
				"A1\tp\t100\t1.6\tFALSE", "B2\tC-12\t270.5\t1.75\tTRUE");
		// Row A1 holds other values, so matching the source shows that the pasted B2 line was the
		// one chosen.
		writeXlsx(new File(dir, "track.xlsx"), "ID\trad\tcut", "A1\t9\t9", line);

		FNTDoptions start = new FNTDoptions(false);
		start.runOptions.metaDataFile = "meta.xlsx";
		start.runOptions.trackingParFile = "track.xlsx";
		WorkflowDialog d = dialog(start);
		// The answering thread starts before the press, because the import's confirm dialogs block
		// the test thread; it clicks Yes up to 5 times within 10 s.
		Thread answer = answerYes(5);
		press(d, "Import Options...", "path=" + new File(dir, "r.xml").getPath() + " sample=B2");
		answer.join(10000);
		FNTDoptions o = wf.getOptions();
		// R-package xml
		assertEquals("rpkg", o.sampleOptions.shortDescription);
		assertEquals("LSM", o.sampleOptions.device);
		assertEquals(2.5, o.sampleOptions.voxelSize_z_um, 0);
		assertEquals(4.5, o.sampleOptions.surfaceParam_zOffset_um, 0);
		assertEquals("linear", o.calibrationOptions.function);
		assertArrayEquals(new double[] {1.5, 2.5, 0.5}, o.calibrationOptions.coefficients, 0);
		// meta-data sheet, row of the selected ID
		assertEquals("B2", o.sampleID);
		assertEquals("C-12", o.sampleOptions.beamParticle);
		assertEquals(270.5, o.sampleOptions.beamEnergy_MeVu, 0);
		assertEquals(1.75, o.sampleOptions.opticalParam_n2, 0);
		assertTrue(o.sampleOptions.surfaceParam_tiltCorrection);
		// The description appears in no imported source, so it keeps its default value.
		assertEquals(new FNTDoptions(false).sampleOptions.description, o.sampleOptions.description);
		// tracking sheet
		assertSameValues(new Object[] {source.trackerOptions, source.linkerOptions, source.processingOptions},
				new Object[] {o.trackerOptions, o.linkerOptions, o.processingOptions});
	}

	@Test
	public void loadResultsAppliesMatchingResultsAndAsksOnMismatch() throws Exception {
		FNTDoptions o = new FNTDoptions("src/main/resources/Tests/TestImage2.xml", "S");
		FNTDworkflow run = new FNTDworkflow(o, SampleImage.make());
		run.run();
		String raw = new File(tmp.getRoot(), "S_TrackspotsRaw.csv").getPath();
		// The raw trackspot table of a full run is the file that the load button reads back.
		run.getTrackspotResultsRaw().saveToCSV(raw);
		// an image of another size: "No" to the warning leaves the dialog as it was
		WorkflowDialog d = dialog(o, SampleImage.make(40, 8, SampleImage.TRACKS, SampleImage.FRAME_GAIN, 2));
		// Clicks "No" once on the warning about the image size mismatch.
		Thread no = answer("No", 1);
		press(d, "Load Results from File...", "path=" + raw);
		no.join(10000);
		// Preprocess still being enabled shows that no results were applied.
		assertTrue(d.preprocessButton.isEnabled());
		// the image the results came from: they are applied at once
		d = dialog(o, SampleImage.make());
		press(d, "Load Results from File...", "path=" + raw);
		// A matching image takes the results without asking, and preprocessing is then switched
		// off.
		assertFalse(d.preprocessButton.isEnabled());
	}

	/** clicks "Yes" in the next n Yes/No/Cancel dialogs */
	static Thread answerYes(final int n) {
		return answer("Yes", n);
	}

	/** clicks the button of that label ("Yes", "No" or "Cancel") in the next n Yes/No/Cancel dialogs */
	static Thread answer(final String label, final int n) {
		// Polls for up to 10 s, answers each dialog window only once through the list, and stops
		// after n answers.
		Thread t = new Thread(() -> {
			List<Window> answered = new ArrayList<Window>();
			long end = System.currentTimeMillis() + 10000;
			while (answered.size() < n && System.currentTimeMillis() < end) {
				for (Window w : Window.getWindows()) {
					if (w instanceof YesNoCancelDialog && w.isShowing() && !answered.contains(w)) {
						answered.add(w);
						IJ.wait(300); // until show() waits: a dialog closed before that blocks for ever
						((YesNoCancelDialog) w).actionPerformed(new ActionEvent(button(w, label), ActionEvent.ACTION_PERFORMED, label));
					}
				}
				// Yields so that the dialog threads can run between scans of the window list.
				Thread.yield();
			}
		});
		t.start();
		return t;
	}

	/** a sheet as Excel makes it from pasted tab-separated lines */
	static void writeXlsx(File f, String... lines) throws Exception {
		// Try-with-resources closes both the workbook and the stream, even when writing fails.
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
			Sheet sheet = wb.createSheet();
			for (int r = 0; r < lines.length; r++) {
				Row row = sheet.createRow(r);
				String[] cells = lines[r].split("\t");
				for (int c = 0; c < cells.length; c++) {
					// TRUE and FALSE become boolean cells, and digits with dots plus an optional
					// exponent become numbers; for example "270.5" is numeric, while "C-12" and
					// "B2" stay strings.
					if (cells[c].matches("TRUE|FALSE")) row.createCell(c).setCellValue(Boolean.parseBoolean(cells[c]));
					else if (cells[c].matches("-?[0-9.]+(E-?[0-9]+)?")) row.createCell(c).setCellValue(Double.parseDouble(cells[c]));
					else row.createCell(c).setCellValue(cells[c]);
				}
			}
			wb.write(out);
		}
	}
}
