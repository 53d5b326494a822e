/*
 * Writes a two-slice 16-bit stack to one TIFF file per slice through ImageTools, then reopens one
 * of those files and a zip wrapping the other with OpenImage, checking bit depth, size and pixel
 * values. The second test drives FXR700Importer in macro mode, first on an empty folder and then
 * on a folder holding one TIFF, and expects null from both runs.
 */
package fntd.core.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import Commons.ImageTools;

import ij.ImagePlus;
import ij.Macro;
import ij.ImageStack;
import ij.process.ShortProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ImageIOTest {

	@Test
	public void slicesSavedAsTiffAndZippedTiffOpenAgain() throws Exception {
		File dir = Files.createTempDirectory("fntdio").toFile();
		ImageStack stack = new ImageStack(4, 3);
		for (int s = 0; s < 2; s++) {
			short[] px = new short[12];
			// Slice s holds 1000 * s plus the row-major pixel index, so each value names its slice
			// and position.
			for (int i = 0; i < 12; i++) px[i] = (short) (1000 * s + i);
			stack.addSlice(new ShortProcessor(4, 3, px, null));
		}
		ImagePlus imp = new ImagePlus("scan", stack);

		String[] names = new ImageTools().stackToImageFiles(imp, dir.getPath(), "scan");
		assertArrayEquals(new String[] {"scan_c001_f001_s001.tif", "scan_c001_f001_s002.tif"}, names);
		ImagePlus second = OpenImage.open(new File(dir, names[1]).getPath());
		assertEquals(16, second.getBitDepth());
		// Pixel (3, 2) of the second slice has index 2 * 4 + 3 = 11, giving 1000 + 11 = 1011.
		assertEquals(1011, second.getProcessor().get(3, 2));

		File zip = new File(dir, "scan.zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		zos.putNextEntry(new ZipEntry("scan.tif"));
		zos.write(Files.readAllBytes(new File(dir, names[0]).toPath()));
		zos.close();
		ImagePlus zipped = OpenImage.open(zip.getPath());
		assertEquals(4, zipped.getWidth());
		// Pixel (1, 1) of the first slice has index 1 * 4 + 1 = 5 and no slice offset.
		assertEquals(5, zipped.getProcessor().get(1, 1));
	}

	@Test
	public void fxr700ImportRefusesEmptyFolderAndWrongTileCount() throws Exception {
		File dir = Files.createTempDirectory("fxr").toFile();
		Thread.currentThread().setName("Run$_test");	// macro mode, as IJ.run names its thread
		// The same options are set again before the second run, now with one TIFF in the folder
		// while the options ask for 1 by 2 tiles.
		Macro.setOptions(Thread.currentThread(), "folder=[" + dir + "] number=1 number_0=2");
		assertNull(FXR700Importer.run());
		SaveImage.saveTIFF(new ImagePlus("t", new ShortProcessor(2, 2)), new File(dir, "a.tif").getPath());
		Macro.setOptions(Thread.currentThread(), "folder=[" + dir + "] number=1 number_0=2");
		assertNull(FXR700Importer.run());
		// Clearing the options keeps later code on this thread from reading them.
		Macro.setOptions(Thread.currentThread(), null);
	}
}
