package fntd.core.corrections;

import Commons.ArrayCalc;
import Commons.Gauss2Dfit.TwoDPolynomial;
import Commons.Gauss2Dfit.TwoDPolynomialFunction;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.tracking.TrackResults;

import java.io.IOException;
import java.util.Arrays;

/**
 * Corrects the track intensities for the non-uniformity over the field of view (FOV).
 * A 2D polynomial of degree 2 is fitted to the mean intensity over the mean track position (px);
 * the factor (fit at the FOV centre / fit at the track) is stored in "fov.corr.factor".
 * The given results are corrected in place.
 */
public class FOVnonUniformityCorrector {

	static final int DEGREE = 2;
	static final int N_COEFFICIENTS = (DEGREE + 1) * (DEGREE + 1);
	/* maximum number of evaluations and iterations of the fit */
	static final int[] OPTIM_PARAM = {1000, 1000};

	TrackResults results;

	/**
	 * @param results Track results to correct.
	 * @param options FNTD options, the correction is switched by correctFOVnonUniformity.
	 * @throws IOException Declared for callers handling I/O errors of the correction.
	 */
	public FOVnonUniformityCorrector(TrackResults results, FNTDoptions options) throws IOException {
		this.results = results;

		int nTracks = results.getNTracks();
		double[] factors = new double[nTracks];
		Arrays.fill(factors, 1.0);

		if (options.correctionOptions.correctFOVnonUniformity) {
			if (nTracks <= N_COEFFICIENTS) {
				FNTDoutput.warning("FOV non-uniformity correction needs more than " + N_COEFFICIENTS
						+ " tracks, found " + nTracks + ": not corrected.");
			} else {
				factors = getFactors();
				ArrayCalc.multArrays(results.getColumn(TrackResults.MEAN_INT), factors, results.getColumn(TrackResults.MEAN_INT));
				ArrayCalc.multArrays(results.getColumn(TrackResults.SD_INT), factors, results.getColumn(TrackResults.SD_INT));
			}
		}
		results.setColumn(factors, TrackResults.FOV_CORR_FACTOR);
	}

	/**
	 * Fits the polynomial and computes the correction factors.
	 * Positions are taken relative to the FOV centre ((n.pixels-1)/2) in units of the FOV size
	 * for a well-conditioned fit, so the fit at the centre is the constant coefficient.
	 * @return Correction factor of each track.
	 */
	private double[] getFactors() {
		int nTracks = results.getNTracks();
		double nPixelsX = results.getColumn(TrackResults.N_PIXELS_X)[0];
		double nPixelsY = results.getColumn(TrackResults.N_PIXELS_Y)[0];
		double[] meanInt = results.getColumn(TrackResults.MEAN_INT);
		double[] x = new double[nTracks];
		double[] y = new double[nTracks];
		for (int i = 0; i < nTracks; i++) {
			x[i] = (results.getColumn(TrackResults.X_MEAN_PX)[i] - (nPixelsX - 1) / 2) / nPixelsX;
			y[i] = (results.getColumn(TrackResults.Y_MEAN_PX)[i] - (nPixelsY - 1) / 2) / nPixelsY;
		}

		double[] start = new double[N_COEFFICIENTS];
		start[0] = ArrayCalc.getMeanValue(meanInt);
		TwoDPolynomial fit = new TwoDPolynomial(x, y, meanInt, DEGREE, start, OPTIM_PARAM);
		double[] coefficients = fit.doFit().getPoint().toArray();

		double[] fitAtTracks = new TwoDPolynomialFunction(x, y, DEGREE).retMVF().value(coefficients);
		double fitAtCentre = new TwoDPolynomialFunction(new double[]{0}, new double[]{0}, DEGREE).retMVF().value(coefficients)[0];

		double[] factors = new double[nTracks];
		for (int i = 0; i < nTracks; i++) {
			factors[i] = fitAtCentre / fitAtTracks[i];
		}
		return factors;
	}

	/**
	 * @return Corrected track results.
	 */
	public TrackResults getCorrectedResults() {
		return results;
	}
}
