package fntd.core.misc;

import static org.junit.Assert.assertEquals;

import fntd.core.options.FNTDoptions;
import fntd.core.tracking.FNTDtrackSpot;

import ij.ImagePlus;
import ij.process.FloatProcessor;

import java.util.ArrayList;
import java.util.Random;

import org.junit.Test;

/** Trackspot detection as the workflow runs it: TrackAndLink builds a FeaturePointDetector per slice. */
public class TrackAndLinkTest {

	/** Spots x, y, amplitude, sigma: a 4 x 3 grid with sub-pixel offsets, the first six dim, the last six bright. */
	private static double[][] spots() {
		double[][] s = new double[12][];
		Random rnd = new Random(7);
		// Grid centres are at x 12, 44, 76, 108 and y 16, 56, 96, plus offsets in [0, 1). Seed 7
		// fixes the offsets, so the expected strings stay stable.
		for (int i = 0; i < 12; i++) s[i] = new double[]{12 + 32 * (i % 4) + rnd.nextDouble(), 16 + 40 * (i / 4) + rnd.nextDouble(), i < 6 ? 200 : 400, 1.5};
		return s;
	}

	/** 128 x 128 px, the spots on a sloped background with Gaussian noise (sigma 5) */
	private static ImagePlus image(double[][] spots) {
		FloatProcessor fp = new FloatProcessor(128, 128);
		Random rnd = new Random(1);
		for (int y = 0; y < 128; y++) {
			for (int x = 0; x < 128; x++) {
				double v = 20 + 0.5 * x + 0.3 * y + 5 * rnd.nextGaussian();
				// Each spot adds its amplitude at its centre on top of the sloped, noisy
				// background.
				for (double[] s : spots) v += s[2] * Math.exp(-((x - s[0]) * (x - s[0]) + (y - s[1]) * (y - s[1])) / (2 * s[3] * s[3]));
				fp.setf(x, y, (float) v);
			}
		}
		fp.resetMinAndMax();
		return new ImagePlus("spots", fp);
	}

	private static ArrayList<FNTDtrackSpot> detect(ImagePlus img, double cut, double threshold, boolean absolute) throws Exception {
		FNTDoptions options = new FNTDoptions(false);
		options.trackerOptions.cut = cut;
		options.trackerOptions.threshold = threshold;
		options.trackerOptions.absoluteThreshold = absolute;
		// A single-plane image has only channel, frame and slice 0.
		return TrackAndLink.getResult(img, options).trackspots[0][0][0];
	}

	/** @return which spots were found, one character each ('x' found once within 0.2 px, '.' not found) */
	private static String found(double[][] spots, ArrayList<FNTDtrackSpot> ps) {
		String f = "";
		int matched = 0;
		for (double[] s : spots) {
			int n = 0;
			for (FNTDtrackSpot p : ps) if (Math.hypot(p.iX - s[0], p.iY - s[1]) < 0.2) n++;
			f += n == 0 ? "." : n == 1 ? "x" : "" + n;
			matched += n;
		}
		// Spots are at least 32 px apart, so no detection can match two spots. The sizes agree
		// only if every detection lies within 0.2 px of some spot.
		assertEquals("detections away from any spot", ps.size(), matched);
		return f;
	}

	@Test
	public void defaultOptionsFindEverySpotAtItsCentre() throws Exception {
		double[][] spots = spots();
		ArrayList<FNTDtrackSpot> ps = detect(image(spots), new FNTDoptions(false).trackerOptions.cut, 0.5, false);
		assertEquals("xxxxxxxxxxxx", found(spots, ps));
		// Detections are numbered 1, 2, ... in list order.
		for (int i = 0; i < ps.size(); i++) assertEquals(i + 1, ps.get(i).trackNo);
	}

	@Test
	public void percentileAndAbsoluteThresholdsKeepTheBrighterSpots() throws Exception {
		double[][] spots = spots();
		ImagePlus img = image(spots);
		// the brightest 0.15 % of the pixels lie in the bright spots only
		assertEquals("......xxxxxx", found(spots, detect(img, 0, 0.15, false)));
		// noise-suppressed peaks: dim spots about 70, bright ones about 130 (image units)
		assertEquals("xxxxxxxxxxxx", found(spots, detect(img, 0, 40, true)));
		// A threshold of 100 lies between the dim peaks (about 70) and the bright ones (about
		// 130).
		assertEquals("......xxxxxx", found(spots, detect(img, 0, 100, true)));
		// 200 lies above every peak.
		assertEquals("............", found(spots, detect(img, 0, 200, true)));
	}

	@Test
	public void cutoffDropsTheSpotApartInM0AndM2() throws Exception {
		double[][] spots = spots();
		for (double[] s : spots) s[2] = 300;
		// Spot 5 alone is brighter and wider, which makes it the outlier among twelve otherwise
		// equal spots.
		spots[5][2] = 500;
		spots[5][3] = 2.5;
		ImagePlus img = image(spots);
		ArrayList<FNTDtrackSpot> all = detect(img, 0, 0.5, false);
		assertEquals("xxxxxxxxxxxx", found(spots, all));
		for (FNTDtrackSpot p : all) {
			boolean outlier = Math.hypot(p.iX - spots[5][0], p.iY - spots[5][1]) < 0.5;
			// The eleven alike spots score about 92 and the outlier about 100 / 12 = 8.3, within
			// ±4.
			assertEquals(outlier ? 100 / 12. : 92, p.nonParticleDiscriminationScore, 4);
		}
		// Cutoff 20 drops only spot 5, which scores about 8.3.
		assertEquals("xxxxx.xxxxxx", found(spots, detect(img, 20, 0.5, false)));
		// two unlike spots alone in a slice are both kept at the default cutoff
		double[][] two = {spots[0], spots[5]};
		assertEquals("xx", found(two, detect(image(two), new FNTDoptions(false).trackerOptions.cut, 40, true)));
	}

	@Test
	public void spotHalfWayBetweenPixelsIsFoundOnce() throws Exception {
		// noise-free, so the two (or four) pixels nearest the centre are equal maxima
		double[][] spots = {{11, 12.5, 300, 1.5}, {40.5, 12, 300, 1.5}, {70.5, 40.5, 300, 1.5}};
		FloatProcessor fp = new FloatProcessor(96, 64);
		for (int y = 0; y < 64; y++) for (int x = 0; x < 96; x++) for (double[] s : spots) fp.setf(x, y, fp.getf(x, y) + (float) (s[2] * Math.exp(-((x - s[0]) * (x - s[0]) + (y - s[1]) * (y - s[1])) / (2 * s[3] * s[3]))));
		fp.resetMinAndMax();
		// Ties between pixels must still give one detection each. Two or four detections would
		// show up as a digit instead of 'x'.
		assertEquals("xxx", found(spots, detect(new ImagePlus("half", fp), 0, 40, true)));
	}
}
