/*
 * Checks that the 2D Gaussian fit recovers the parameters a synthetic spot was drawn with, with
 * and without a constant offset. The class also checks a 1D Gaussian fit and two array helpers.
 */
package Commons.Gauss2Dfit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import Commons.ArrayCalc;
import Commons.ArrayIndexing;
import Commons.Gauss1Dfit.Gauss1Dfit;

import org.junit.Test;

public class TwoDGaussianTest {

	/** Draws a spot [volume, x0, y0, sx, sy, offset] on a 15x15 grid and fits it from rough start values. */
	private static double[] fit(double[] spot, boolean haveOffset) {
		// Pixels are stored row-major on the grid, so x is i % n and y is i / n; for example, i =
		// 17 gives x = 2 and y = 1.
		int n = 15;
		double[] x = new double[n * n], y = new double[n * n], data = new double[n * n];
		for (int i = 0; i < n * n; i++) {
			x[i] = i % n;
			y[i] = i / n;
			double dx = x[i] - spot[1], dy = y[i] - spot[2];
			// The volume is divided by 2π·sx·sy so that the Gaussian integrates to spot[0] over
			// the plane, and spot[5] adds a flat offset to every pixel.
			data[i] = spot[0] / (2 * Math.PI * spot[3] * spot[4])
					* Math.exp(-dx * dx / (2 * spot[3] * spot[3]) - dy * dy / (2 * spot[4] * spot[4])) + spot[5];
		}
		// The start values differ from each tested spot in volume, centre and widths, so a passing
		// fit has moved away from them.
		double[] start = {300, 6, 8, 2, 2, 0};
		return new TwoDGaussian(x, y, data, start, new int[]{1000, 1000}, haveOffset).doFit().getPoint().toArray();
	}

	@Test
	public void fitGivesBackVolumeCentreWidthsAndOffset() {
		double[] spot = {500, 6.3, 7.8, 1.6, 2.4, 0};
		assertArrayEquals(spot, fit(spot, false), 1e-4);
		double[] spotOffset = {500, 6.3, 7.8, 1.6, 2.4, 3.5};
		assertArrayEquals(spotOffset, fit(spotOffset, true), 1e-4);
	}

	@Test
	public void gauss1DfitWithoutStartValuesFindsAmplitudeAndWidth() {
		double[] x = new double[15], y = new double[15], data = new double[15];
		for (int i = 0; i < 15; i++) {
			x[i] = i;
			// The curve has amplitude 100, centre 7.2 and width 1.5, which are the values the
			// assertion expects back.
			data[i] = 100 * Math.exp(-(i - 7.2) * (i - 7.2) / (2 * 1.5 * 1.5));
		}
		Gauss1Dfit fit = new Gauss1Dfit(x, y, 7.2, 0, data, false);
		fit.doFit();
		assertArrayEquals(new double[]{100, 1.5}, new double[]{fit.amp, fit.sigmaX}, 1e-3);
	}

	@Test
	public void standardDeviationAndEmptySelection() {
		// The mean is 2.5 and the squared deviations 2.25, 0.25, 0.25 and 2.25 sum to 5; dividing
		// by n - 1 = 3 gives sqrt(5/3).
		assertEquals(Math.sqrt(5 / 3.), ArrayCalc.getSDValue(new double[]{1, 2, 3, 4}), 1e-12);
		// An all-false mask selects no row, so the sub-column is empty.
		assertEquals(0, ArrayIndexing.getSubColumn(new double[][]{{1, 2}}, 0, new boolean[2]).length);
	}
}
