package fntd.core.corrections;

import Commons.ArrayCalc;

import fntd.core.options.FNTDoptions;
import fntd.core.tracking.TrackResults;

import java.util.Arrays;

/**
 * Corrects the track intensities for the track angle: an inclined track crosses each slice
 * on a longer path, so mean and SD of the intensity are multiplied by cos(corr.theta.deg).
 * The factor is stored in the column "angular.corr.factor". The given results are corrected in place.
 */
public class AngularDependencyCorrector {

	TrackResults results;

	/**
	 * @param results Track results to correct.
	 * @param options FNTD options, the correction is switched by correctAngularDependency.
	 */
	public AngularDependencyCorrector(TrackResults results, FNTDoptions options) {
		this.results = results;

		double[] factors = new double[results.getNTracks()];
		Arrays.fill(factors, 1.0);

		if (options.correctionOptions.correctAngularDependency) {
			double[] theta_deg = results.getColumn(TrackResults.CORR_THETA_DEG);
			for (int i = 0; i < factors.length; i++) {
				factors[i] = Math.cos(theta_deg[i] * Math.PI / 180);
			}
			ArrayCalc.multArrays(results.getColumn(TrackResults.MEAN_INT), factors, results.getColumn(TrackResults.MEAN_INT));
			ArrayCalc.multArrays(results.getColumn(TrackResults.SD_INT), factors, results.getColumn(TrackResults.SD_INT));
		}
		results.setColumn(factors, TrackResults.ANGULAR_CORR_FACTOR);
	}

	/**
	 * @return Corrected track results.
	 */
	public TrackResults getCorrectedResults() {
		return results;
	}
}
