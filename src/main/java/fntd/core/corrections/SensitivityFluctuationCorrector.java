package fntd.core.corrections;

import Commons.ArrayCalc;
import Commons.ArrayIndexing;

import fntd.core.options.FNTDoptions;
import fntd.core.tracking.TrackResults;

import java.io.IOException;
import java.util.Arrays;

/**
 * Corrects the track intensities for sensitivity fluctuations between the frames of a scan.
 * The N x N frames of a scan form a grid (frame number = (y-1)*N + x); frame position and the
 * track position in the whole scan are stored in "sens.corr.frame.x/y" and "sens.corr.x/y.abs.px".
 * The factor (mean intensity of all tracks / mean intensity of the tracks in the same frame)
 * is stored in "sens.corr.factor". The given results are corrected in place.
 */
public class SensitivityFluctuationCorrector {

	TrackResults results;

	/**
	 * @param results Track results to correct.
	 * @param options FNTD options, the correction is switched by correctSensitivityFluctuation.
	 * @throws IOException Declared for callers handling I/O errors of the correction.
	 */
	public SensitivityFluctuationCorrector(TrackResults results, FNTDoptions options) throws IOException {
		this.results = results;

		int nTracks = results.getNTracks();
		double[] frameNo = results.getColumn(TrackResults.FRAME_NO);
		double[] frameX = new double[nTracks];
		double[] frameY = new double[nTracks];
		double[] xAbs_px = new double[nTracks];
		double[] yAbs_px = new double[nTracks];
		double[] factors = new double[nTracks];
		Arrays.fill(factors, 1.0);

		for (int i = 0; i < nTracks; i++) {
			int nFramesX = (int) Math.sqrt(results.getColumn(TrackResults.N_FRAMES)[i]);
			int frameIdx = (int) frameNo[i] - 1;
			frameX[i] = frameIdx % nFramesX + 1;
			frameY[i] = frameIdx / nFramesX + 1;
			xAbs_px[i] = (frameX[i] - 1) * results.getColumn(TrackResults.N_PIXELS_X)[i] + results.getColumn(TrackResults.X_MEAN_PX)[i];
			yAbs_px[i] = (frameY[i] - 1) * results.getColumn(TrackResults.N_PIXELS_Y)[i] + results.getColumn(TrackResults.Y_MEAN_PX)[i];
		}

		if (options.correctionOptions.correctSensitivityFluctuation && nTracks > 0) {
			double[] meanInt = results.getColumn(TrackResults.MEAN_INT);
			double meanAll = ArrayCalc.getMeanValue(meanInt);
			for (int frame = 1; frame <= (int) ArrayCalc.getMaxValue(frameNo); frame++) {
				int[] indices = ArrayIndexing.getIndices(frame, frameNo, true);
				if (indices == null) {
					continue;
				}
				double factor = meanAll / ArrayCalc.getMeanValue(ArrayIndexing.getSubArray(meanInt, indices));
				for (int idx : indices) {
					factors[idx] = factor;
				}
			}
			ArrayCalc.multArrays(meanInt, factors, meanInt);
			ArrayCalc.multArrays(results.getColumn(TrackResults.SD_INT), factors, results.getColumn(TrackResults.SD_INT));
		}

		results.setColumn(factors, TrackResults.SENSFLUC_CORR_FACTOR);
		results.setColumn(frameX, TrackResults.SENSFLUC_X_FRAME);
		results.setColumn(frameY, TrackResults.SENSFLUC_Y_FRAME);
		results.setColumn(xAbs_px, TrackResults.SENSFLUC_X_MEAN_ABS_PX);
		results.setColumn(yAbs_px, TrackResults.SENSFLUC_Y_MEAN_ABS_PX);
	}

	/**
	 * @return Corrected track results.
	 */
	public TrackResults getCorrectedResults() {
		return results;
	}
}
