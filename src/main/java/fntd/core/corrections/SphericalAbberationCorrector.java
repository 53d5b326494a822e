package fntd.core.corrections;

import Commons.ArrayCalc;
import Commons.ArrayIndexing;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.TrackspotResults;

import java.util.Arrays;

/**
 * Corrects the trackspot amplitudes for the intensity change with depth caused by spherical abberation.
 * With the method "Normalization" the amplitudes of each slice are scaled to the mean amplitude of a
 * reference slice (or of all trackspots if the reference slice is 0). The factor is stored in the column
 * "sph.abb.corr.factor". The given results are corrected in place.
 */
public class SphericalAbberationCorrector {

	TrackspotResults results;

	/**
	 * @param results Trackspot results to correct.
	 * @param options FNTD options, correction method and reference slice are taken from the correction options.
	 */
	public SphericalAbberationCorrector(TrackspotResults results, FNTDoptions options) {
		this.results = results;

		// The method name is compared in lower case, so "Normalization" and "normalization" both
		// select normalizing. Any other name only reports an error and leaves the amplitudes as
		// they are.
		switch (options.correctionOptions.correctionSpherAbb.toLowerCase()) {
			case "none":
				break;
			case "normalization":
				normalize(options.correctionOptions.referenceSlice);
				break;
			default:
				FNTDoutput.error("Please choose correct spherical abberation correction method.");
		}
	}

	/**
	 * Scales the amplitudes slice-wise to the mean amplitude of the reference.
	 * @param referenceSlice Reference slice number (starting with 1), 0 to use all trackspots.
	 */
	private void normalize(int referenceSlice) {
		double[] amplitudes = results.getResults()[TrackspotResults.AMPLITUDE];
		// The mean of all trackspots is the reference when referenceSlice is 0. Otherwise it is
		// overwritten just below.
		double refMean = ArrayCalc.getMeanValue(amplitudes);
		if (referenceSlice != 0) {
			// referenceSlice counts from 1, but getColumnForSlice takes a 0-based slice index.
			refMean = ArrayCalc.getMeanValue(results.getColumnForSlice(TrackspotResults.AMPLITUDE, referenceSlice - 1));
		}

		// sliceIdx is 0-based, while the SLICE_NO column holds slice numbers from 1, hence
		// sliceIdx + 1 in the lookup.
		for (int sliceIdx = 0; sliceIdx < results.getNSlices(); sliceIdx++) {
			/* a slice without trackspots is left alone */
			if (ArrayIndexing.getIndices(sliceIdx + 1, results.getResults()[FNTDtrackSpots.SLICE_NO], true) == null) {
				continue;
			}
			double[] sliceAmplitudes = results.getColumnForSlice(TrackspotResults.AMPLITUDE, sliceIdx);
			// The factor uses the slice's amplitudes before they are corrected. Example: slice
			// means 20 and 40 with an overall mean of 80/3 give factors 4/3 and 2/3.
			double factor = refMean / ArrayCalc.getMeanValue(sliceAmplitudes);
			double[] factors = new double[sliceAmplitudes.length];
			Arrays.fill(factors, factor);
			// Every trackspot of a slice gets the same factor, and it is stored next to the scaled
			// amplitude.
			results.setColumnForSlice(TrackspotResults.SPH_ABBERATION_CORR_FACTOR, sliceIdx, factors);
			results.setColumnForSlice(TrackspotResults.AMPLITUDE, sliceIdx, ArrayCalc.multArray(sliceAmplitudes, factor));
		}
	}

	/**
	 * @return Corrected trackspot results.
	 */
	public TrackspotResults getCorrectedResults() {
		return results;
	}
}
