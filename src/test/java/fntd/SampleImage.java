package fntd;

import fntd.core.options.FNTDoptions;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;
import ij.process.ShortProcessor;

import java.util.Random;

/**
 * Test helper: makes a small synthetic FNTD scan, a 16-bit hyperstack of straight, slightly
 * inclined tracks of Gaussian spots over a smooth background with noise, the frames (tiles of
 * an N x N grid) differing in brightness. {@link #main} wrote the shipped sample
 * {@code src/main/resources/Tests/TestImage2.zip} and its options file.
 */
public class SampleImage {

	/** Tracks of the shipped sample: frame (1-based), x and y in slice 1 (px), shift per slice in x and y (px). */
	public static final double[][] TRACKS = {
		{1, 12, 12, 0.3, 0.1}, {1, 34, 15, -0.2, 0.25}, {1, 22, 35, 0.15, -0.3},
		{2, 14, 30, 0.25, 0.2}, {2, 35, 33, -0.3, -0.1},
		{3, 10, 22, 0.2, -0.2}, {3, 28, 10, -0.1, 0.3}, {3, 36, 36, -0.25, -0.15},
		{4, 18, 16, 0.3, 0.3}, {4, 32, 35, -0.2, 0.1}};

	/** Brightness of the frames of the shipped sample. */
	public static final double[] FRAME_GAIN = {1.0, 1.3, 0.8, 1.1};

	/**
	 * @return the shipped sample: 48 x 48 px, 8 slices, 4 frames, {@link #TRACKS}, {@link #FRAME_GAIN}.
	 */
	public static ImagePlus make() {
		return make(48, 8, TRACKS, FRAME_GAIN, 2);
	}

	/**
	 * Makes a scan.
	 * @param size width and height in px
	 * @param nSlices number of slices, each track crosses all of them
	 * @param tracks rows {frame, x, y, dx, dy} as in {@link #TRACKS}
	 * @param frameGain brightness of each frame; its length gives the number of frames
	 * @param seed seed of the noise
	 * @return 16-bit hyperstack with 1 channel
	 */
	public static ImagePlus make(int size, int nSlices, double[][] tracks, double[] frameGain, long seed) {
		// The fixed seed makes the image reproducible, so the shipped options tuned to it keep
		// finding the same tracks.
		Random rnd = new Random(seed);
		double sigma = 1.2, amplitude = 900;
		ImageStack is = new ImageStack(size, size);
		for (int f = 1; f <= frameGain.length; f++) {
			for (int s = 0; s < nSlices; s++) {
				// Spot brightness falls by 3 % per slice, so slice 8 has 0.79 of slice 1. This is
				// the depth loss that the normalization correction has to undo.
				double depth = 1 - 0.03 * s;
				short[] px = new short[size * size];
				for (int y = 0; y < size; y++) {
					for (int x = 0; x < size; x++) {
						// The background ramps from 200 at the top left to about 239 at the bottom
						// right (20 * 94 / 48).
						double v = 200 + 20.0 * (x + y) / size;
						for (double[] t : tracks) {
							if (t[0] != f) continue;
							// The track centre moves by (dx, dy) per slice, which makes the tracks
							// inclined.
							double ddx = x - (t[1] + t[3] * s), ddy = y - (t[2] + t[4] * s);
							v += amplitude * depth * Math.exp(-(ddx * ddx + ddy * ddy) / (2 * sigma * sigma));
						}
						// The frame gain scales background and spots alike. Noise with SD 4 is
						// added after the gain, so it is the same in every frame.
						v = frameGain[f - 1] * v + 4 * rnd.nextGaussian();
						// Peaks stay near 1.3 * (240 + 900) ≈ 1480, well inside the 16-bit range.
						// Rounding and the clamp at 0 only matter for noise.
						px[y * size + x] = (short) Math.max(0, Math.round(v));
					}
				}
				// Slices are added frame by frame with the slice index innermost. setDimensions(1,
				// nSlices, frames) relies on this order.
				is.addSlice(new ShortProcessor(size, size, px, null));
			}
		}
		ImagePlus imp = new ImagePlus("SampleImage", is);
		imp.setDimensions(1, nSlices, frameGain.length);
		imp.setOpenAsHyperStack(true);
		return imp;
	}

	/**
	 * Writes the shipped sample as an ImageJ ZIP and its options file, tuned to find its tracks
	 * with all corrections on.
	 * @param args target path without extension, default {@code src/main/resources/Tests/TestImage2}
	 */
	public static void main(String[] args) throws Exception {
		String path = args.length > 0 ? args[0] : "src/main/resources/Tests/TestImage2";
		ImagePlus imp = make();
		imp.setTitle("TestImage2");
		new FileSaver(imp).saveAsZip(path + ".zip");
		FNTDoptions options = new FNTDoptions(false);
		options.sampleID = "TestImage2";
		options.sampleOptions.shortDescription = "TestImage2";
		options.sampleOptions.description = "Synthetic sample scan made by fntd.SampleImage";
		options.trackerOptions.cut = 0;
		options.correctionOptions.backgroundWindowSize = 16;
		options.correctionOptions.correctionSpherAbb = "Normalization";
		options.correctionOptions.correctAngularDependency = true;
		options.correctionOptions.correctSensitivityFluctuation = true;
		options.correctionOptions.correctFOVnonUniformity = true;
		options.saveAsXML(path + ".xml");
	}
}
