/*
 * Runs each FNTD plug-in through PluginsMenu by its menu label and macro options, on small stacks
 * from the stack helper whose pixel values identify both slice and index. Each test then checks
 * the image that is current afterwards, the files saved, or the result tables produced.
 * PluginsMenu.run makes the given image the temporary current image and returns whatever image is
 * current after the command.
 */
package fntd.interfaces.imagej;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fntd.core.io.OpenImage;
import fntd.core.io.SaveImage;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.measure.ResultsTable;
import ij.process.FloatProcessor;
import ij.process.ShortProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/** Each plug-in run by its menu label, as from Plugins > FNTD. */
public class PluginsTest {

	/** A stack of n w*h slices, pixel i of slice s (zero-based) holding 100*(s+1)+i. */
	static ImagePlus stack(int w, int h, int n) {
		ImageStack is = new ImageStack(w, h);
		for (int s = 0; s < n; s++) {
			FloatProcessor fp = new FloatProcessor(w, h);
			// For example, pixel 5 of the second slice (s = 1) holds 205.
			for (int i = 0; i < w * h; i++) fp.setf(i, 100 * (s + 1) + i);
			is.addSlice(fp);
		}
		return new ImagePlus("st", is);
	}

	@Test
	public void aboutShowsVersion() throws Exception {
		// System.out is swapped for a buffer and restored in the finally block, so the About text
		// is captured even if the run throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			PluginsMenu.run("About", "", null);
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString(), buf.toString().contains("Version: 1."));
	}

	@Test
	public void extractSubstackKeepsFramesFirstToLastOfEachRow() throws Exception {
		ImagePlus imp = stack(2, 2, 18);
		// The 18 slices become 9 frames of 2 slices each, read row by row as a 3 × 3 scan.
		imp.setDimensions(1, 2, 9);
		imp.setOpenAsHyperStack(true);
		ImagePlus sub = PluginsMenu.run("Extract substack", "first=2 last=3", imp);
		assertEquals(4, sub.getNFrames());
		assertEquals(2, sub.getNSlices());
		// first=2 last=3 keeps columns 2 to 3 of rows 2 to 3.
		int[] frames = {5, 6, 8, 9};	// row by row of the 3 x 3 scan
		for (int n = 0; n < frames.length; n++)
			for (int k = 1; k <= 2; k++)
				assertEquals(100 * (2 * (frames[n] - 1) + k), sub.getStack().getProcessor(2 * n + k).getf(0), 0);
	}

	@Test
	public void importFXR700StacksTheFolderIntoFrames() throws Exception {
		File dir = Files.createTempDirectory("fxr").toFile();
		for (int f = 0; f < 4; f++) {
			ImagePlus frame = stack(3, 2, 2);
			// Pixel 0 of each file's first slice records its file number, so the frame order can
			// be read back.
			frame.getStack().getProcessor(1).setf(0, f);
			SaveImage.saveTIFF(frame, new File(dir, "scan_" + f + ".tif").getPath());
		}
		ImagePlus imp = PluginsMenu.run("Import FXR700 data", "folder=[" + dir + "] number=2 number_0=2", null);
		assertEquals(4, imp.getNFrames());
		assertEquals(2, imp.getNSlices());
		imp.setPosition(1, 1, 3);
		// Frame 3 holds 2, so it came from scan_2.tif.
		assertEquals(2, imp.getProcessor().getf(0), 0);
	}

	@Test
	public void processFlatCubeAveragesTilesIntoTables() throws Exception {
		ImagePlus imp = stack(4, 4, 4);
		imp.setDimensions(1, 2, 2);
		imp.setOpenAsHyperStack(true);
		PluginsMenu.run("Process flat cube", "number=2 number_0=2 operation=[Average Intensity] return return_0 show", imp);
		ResultsTable z = ResultsTable.getResultsTable("Z axis intensity profiles");
		assertEquals(4, z.size());
		// There are 2 frames × 2 slices = 4 rows; stack slice 4 holds 400 + i for i from 0 to 15,
		// which averages 407.5.
		assertEquals(100 * 4 + 7.5, z.getValue("intensity", 3), 1e-4);	// frame 2, slice 2: stack slice 4
		ResultsTable tiles = ResultsTable.getResultsTable("Tile-wise mean intensity");
		// There are 4 stack slices × 4 tiles = 16 rows.
		assertEquals(16, tiles.size());
		// The mean of 100, 101, 104 and 105 is 102.5.
		assertEquals(100 + 2.5, tiles.getValue("mean intensity", 0), 1e-4);	// tile (1,1): pixels 0,1,4,5
		assertTrue(WindowManager.getWindow("Tile-wise mean intensity") != null);
	}

	@Test
	public void splitTiledStackSavesEachTileBesideTheImage() throws Exception {
		File dir = Files.createTempDirectory("split").toFile();
		SaveImage.saveTIFF(stack(4, 2, 3), new File(dir, "tiled.tif").getPath());
		ImagePlus imp = OpenImage.open(new File(dir, "tiled.tif").getPath());
		imp.show();
		// substack-maker=2-3 keeps 2 of the 3 slices in each saved tile, and the tiles are saved
		// as part_<letter>.tif next to tiled.tif.
		PluginsMenu.run("Split tiled stack", "hello.=2 how=1 save=part substack-maker=2-3", imp);
		imp.close();
		ImagePlus b = OpenImage.open(new File(dir, "part_B.tif").getPath());
		assertEquals(2, b.getWidth());
		assertEquals(2, b.getStackSize());
		// Tile B is the right half, so its pixel (0, 1) was (2, 1) of slice 2: index 1 * 4 + 2 =
		// 6, giving 206.
		assertEquals(200 + 6, b.getStack().getProcessor(1).getf(0, 1), 0);
	}

	@Test
	public void tilingThenUntilingGivesTheSlicesBack() throws Exception {
		ImagePlus imp = stack(3, 2, 6);	// 6 slices on 2x2 tiles: the last tiles padded with zero
		ImagePlus tiled = PluginsMenu.run("Tile stack", "number=2 number_0=2", imp);
		// A 2 × 2 grid of 3 × 2 tiles is 6 px wide; six slices need two tiled slices of four tiles
		// each.
		assertEquals(6, tiled.getWidth());
		assertEquals(2, tiled.getStackSize());
		ImagePlus untiled = PluginsMenu.run("Untile stack", "number=2 number_0=2", tiled);
		// Untiling gives back 2 × 4 = 8 slices, of which the last two are the zero padding.
		assertEquals(8, untiled.getStackSize());
		for (int s = 1; s <= 6; s++)
			assertEquals(imp.getStack().getProcessor(s).getf(5), untiled.getStack().getProcessor(s).getf(5), 0);
		assertEquals(0, untiled.getStack().getProcessor(8).getf(5), 0);

		ImagePlus hyper = stack(3, 2, 8);
		// This time there are 4 slices in each of 2 frames, so each frame fills one 2 × 2 tiled
		// plane.
		hyper.setDimensions(1, 4, 2);
		hyper.setOpenAsHyperStack(true);
		tiled = PluginsMenu.run("Tile stack", "number=2 number_0=2", hyper);
		assertEquals(2, tiled.getNFrames());
		tiled.setPosition(1, 1, 2);
		assertEquals(100 * 8, tiled.getProcessor().getf(3, 2), 0);	// frame 2, slice 4 at tile (2,2)
	}

	@Test
	public void sphericalAberrationNormalizationEqualsSliceMeans() throws Exception {
		ImagePlus imp = stack(3, 2, 3);
		ImagePlus norm = PluginsMenu.run("Spherical aberration correction", "method=Normalization reference=0", imp);
		for (int s = 1; s <= 3; s++)
			assertEquals(202.5, norm.getStack().getProcessor(s).getStatistics().mean, 1e-3);
		norm = PluginsMenu.run("Spherical aberration correction", "method=Normalization reference=3", imp);
		// Reference 3 brings the slices to the mean of slice 3, 302.5.
		assertEquals(302.5, norm.getStack().getProcessor(1).getStatistics().mean, 1e-3);
		// With method None the plug-in leaves the same image object current.
		assertTrue(imp == PluginsMenu.run("Spherical aberration correction", "method=None reference=0", imp));
	}

	@Test
	public void subtractBackgroundOf16BitScanLeavesTheSpot() throws Exception {
		ShortProcessor sp = new ShortProcessor(40, 40);
		// The scan is a flat 500 with a single pixel of 3000 at (20, 20).
		sp.add(500);
		sp.set(20, 20, 3000);
		ImagePlus imp = new ImagePlus("scan", sp);
		ImagePlus net = PluginsMenu.run("Subtract background", "method=Mosaic sliding=10", imp);
		// Subtracting the background of about 500 leaves about 2500 at the spot and about 0
		// elsewhere.
		assertEquals(2500, net.getProcessor().getf(20, 20), 50);
		assertEquals(0, net.getProcessor().getf(5, 5), 1);
		// With show, the background image becomes current, titled after the scan, with about 500
		// at the spot.
		ImagePlus bkg = PluginsMenu.run("Subtract background", "method=Mosaic sliding=10 show", imp);
		assertEquals("Background of scan", bkg.getTitle());
		assertEquals(500, bkg.getProcessor().getf(20, 20), 50);
	}
}
