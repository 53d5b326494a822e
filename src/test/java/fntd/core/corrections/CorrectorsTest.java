package fntd.core.corrections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import fntd.core.FNTDworkflow;
import fntd.core.options.FNTDoptions;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CorrectorsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final double EPS = 1e-9;

	/** Options reading the amplitude from the "max" column of the original image, all corrections off. */
	static FNTDoptions options() {
		FNTDoptions fo = new FNTDoptions(false);
		fo.correctionOptions.correctionBackground = "None";
		fo.processingOptions.amplitudeMethod = "Maximum";
		fo.processingOptions.widthMethod = "Average";
		return fo;
	}

	/**
	 * Writes a trackspot CSV as TrackspotResults.saveToCSV does and reads it back.
	 * @param nFrames Frames of the scan.
	 * @param spots Rows {frame, slice, track, x, y, amplitude}, 100 x 100 pixels, 3 slices.
	 */
	static TrackspotResults trackspots(File file, FNTDoptions fo, int nFrames, double[]... spots) throws IOException {
		try (PrintWriter w = new PrintWriter(file)) {
			// The header has one name per column, NCOLS in all.
			StringBuilder header = new StringBuilder("c0");
			for (int j = 1; j < TrackspotResults.NCOLS; j++) {
				header.append(", c").append(j);
			}
			w.println(header);
			for (int i = 0; i < spots.length; i++) {
				double[] s = spots[i];
				double[] row = new double[TrackspotResults.NCOLS];
				// Column 1 holds the frame, 2 the slice, 3 the track and 4 a running spot number.
				// x and y go to columns 8/9 and again to 24/25, and the amplitude to column 21.
				row[0] = 1; row[1] = s[0]; row[2] = s[1]; row[3] = s[2]; row[4] = i + 1; row[7] = 1;
				// Columns 14 and 15 hold the 100 x 100 px size, 17 the number of frames and 18 the
				// 3 slices. Unlisted columns stay 0.
				row[8] = s[3]; row[9] = s[4]; row[14] = 100; row[15] = 100; row[16] = 1; row[17] = nFrames;
				row[18] = 3; row[19] = 1; row[21] = s[5]; row[24] = s[3]; row[25] = s[4]; row[26] = 1; row[27] = 1;
				StringBuilder line = new StringBuilder();
				for (int j = 0; j < row.length; j++) {
					line.append(j == 0 ? "" : ", ").append(row[j]);
				}
				w.println(line);
			}
		}
		return new TrackspotResults(file.getPath(), fo);
	}

	/** Tracks of one trackspot each: {frame, x, y, mean.int}. */
	TrackResults tracks(FNTDoptions fo, int nFrames, double[]... tracks) throws IOException {
		double[][] spots = new double[tracks.length][];
		for (int i = 0; i < tracks.length; i++) {
			// Each track gets a single trackspot in slice 1, with the track number i + 1.
			spots[i] = new double[]{tracks[i][0], 1, i + 1, tracks[i][1], tracks[i][2], tracks[i][3]};
		}
		return new TrackResults(trackspots(tmp.newFile(), fo, nFrames, spots), fo);
	}

	@Test
	public void workflowReEvaluationAppliesAllFourCorrections() throws Exception {
		/* 2 x 2 frames, 3 inclined tracks each over 3 slices, intensity varying with slice, frame and position */
		double[][] spots = new double[36][];
		for (int i = 0; i < 36; i++) {
			// Each frame holds 9 spots: 3 tracks of 3 slices. That gives 4 frames, 12 tracks and
			// slices 1 to 3.
			int frame = i / 9 + 1, track = i / 3 + 1, slice = i % 3 + 1;
			double x = 15 + 30 * (track % 3) + 2 * slice, y = 20 + 7 * track;
			// The amplitude falls by 50 per slice, rises by 40 per frame and falls off
			// parabolically from x = 50. Example, i = 0: x = 47, giving 990 * 0.99955.
			spots[i] = new double[]{frame, slice, track, x, y, (1000 - 50 * slice + 40 * frame) * (1 - 0.00005 * (x - 50) * (x - 50))};
		}
		File csv = tmp.newFile("ID_TrackspotsRaw.csv");
		FNTDoptions fo = options();
		trackspots(csv, fo, 4, spots);
		// Both runs normalize the slices, so "off" differs from "on" only by the three track
		// corrections.
		fo.correctionOptions.correctionSpherAbb = "Normalization";
		FNTDworkflow off = new FNTDworkflow(fo, csv.getPath());
		off.run();
		fo.correctionOptions.correctAngularDependency = true;
		fo.correctionOptions.correctSensitivityFluctuation = true;
		fo.correctionOptions.correctFOVnonUniformity = true;
		FNTDworkflow on = new FNTDworkflow(fo, csv.getPath());
		on.run();

		assertNotEquals(1, on.getTrackspotResults().getResults()[TrackspotResults.SPH_ABBERATION_CORR_FACTOR][0], EPS);
		TrackResults tr = on.getTrackResults();
		double[] expected = off.getTrackResults().getColumn(TrackResults.MEAN_INT).clone();
		for (int i = 0; i < 12; i++) {
			for (int col : new int[]{TrackResults.ANGULAR_CORR_FACTOR, TrackResults.SENSFLUC_CORR_FACTOR, TrackResults.FOV_CORR_FACTOR}) {
				assertNotEquals(1, tr.getColumn(col)[i], 1e-6);
				// The expected mean intensity is the uncorrected one times the product of the
				// three track factors.
				expected[i] *= tr.getColumn(col)[i];
			}
		}
		assertArrayEquals(expected, tr.getColumn(TrackResults.MEAN_INT), 1e-6);
	}

	@Test
	public void sphericalAbberationNormalizesEachSliceToTheReference() throws IOException {
		/* slice 1: mean 20, slice 2: mean 40, slice 3: empty; mean of all 80/3 */
		double[][] spots = {{1, 1, 1, 5, 5, 10}, {1, 2, 1, 5, 5, 40}, {1, 1, 2, 9, 9, 30}};
		FNTDoptions fo = options();
		fo.correctionOptions.correctionSpherAbb = "None";
		// With "None" the amplitudes are unchanged and the factor column stays 1.
		double[][] r = new SphericalAbberationCorrector(trackspots(tmp.newFile(), fo, 1, spots), fo).getCorrectedResults().getResults();
		assertArrayEquals(new double[]{10, 40, 30}, r[TrackspotResults.AMPLITUDE], EPS);
		assertArrayEquals(new double[]{1, 1, 1}, r[TrackspotResults.SPH_ABBERATION_CORR_FACTOR], EPS);

		fo.correctionOptions.correctionSpherAbb = "Normalization";
		r = new SphericalAbberationCorrector(trackspots(tmp.newFile(), fo, 1, spots), fo).getCorrectedResults().getResults();
		// Slice 1 gets (80/3) / 20 = 4/3 and slice 2 gets (80/3) / 40 = 2/3. Both slice 1
		// trackspots share a factor.
		assertArrayEquals(new double[]{4. / 3, 2. / 3, 4. / 3}, r[TrackspotResults.SPH_ABBERATION_CORR_FACTOR], EPS);
		assertArrayEquals(new double[]{40. / 3, 80. / 3, 40}, r[TrackspotResults.AMPLITUDE], EPS);

		// Reference slice 2 has mean 40, so slice 1 gets 40 / 20 = 2 and slice 2 gets 1.
		fo.correctionOptions.referenceSlice = 2;
		r = new SphericalAbberationCorrector(trackspots(tmp.newFile(), fo, 1, spots), fo).getCorrectedResults().getResults();
		assertArrayEquals(new double[]{2, 1, 2}, r[TrackspotResults.SPH_ABBERATION_CORR_FACTOR], EPS);
		assertArrayEquals(new double[]{20, 40, 60}, r[TrackspotResults.AMPLITUDE], EPS);
	}

	@Test
	public void angularDependencyMultipliesByCosineOfTheCorrectedPolarAngle() throws IOException {
		FNTDoptions fo = options();
		for (boolean on : new boolean[]{false, true}) {
			fo.correctionOptions.correctAngularDependency = on;
			TrackResults tr = tracks(fo, 1, new double[]{1, 10, 10, 10}, new double[]{1, 20, 20, 10});
			// cos 0 = 1 and cos 60 = 0.5, which are the expected factors.
			tr.setColumn(new double[]{0, 60}, TrackResults.CORR_THETA_DEG);
			tr.setColumn(new double[]{2, 2}, TrackResults.SD_INT);
			tr = new AngularDependencyCorrector(tr, fo).getCorrectedResults();
			assertArrayEquals(on ? new double[]{1, 0.5} : new double[]{1, 1}, tr.getColumn(TrackResults.ANGULAR_CORR_FACTOR), EPS);
			assertArrayEquals(on ? new double[]{10, 5} : new double[]{10, 10}, tr.getColumn(TrackResults.MEAN_INT), EPS);
			// The SD is scaled by the same factor as the mean.
			assertArrayEquals(on ? new double[]{2, 1} : new double[]{2, 2}, tr.getColumn(TrackResults.SD_INT), EPS);
		}
	}

	@Test
	public void sensitivityFluctuationScalesEachFrameToTheMeanOfAllTracks() throws IOException {
		/* 2 x 2 frames; frame means 10, 30, 20, 40 (two tracks), mean of all tracks 28 */
		double[][] tracks = {{1, 10, 20, 10}, {2, 30, 40, 30}, {3, 50, 60, 20}, {4, 70, 80, 30}, {4, 5, 6, 50}};
		FNTDoptions fo = options();
		for (boolean on : new boolean[]{false, true}) {
			fo.correctionOptions.correctSensitivityFluctuation = on;
			TrackResults tr = new SensitivityFluctuationCorrector(tracks(fo, 4, tracks), fo).getCorrectedResults();
			assertArrayEquals(new double[]{1, 2, 1, 2, 2}, tr.getColumn(TrackResults.SENSFLUC_X_FRAME), EPS);
			assertArrayEquals(new double[]{1, 1, 2, 2, 2}, tr.getColumn(TrackResults.SENSFLUC_Y_FRAME), EPS);
			// Absolute positions add 100 px per frame step, e.g. frame 2 (x position 2) turns x =
			// 30 into 130, and frame 3 turns y = 60 into 160.
			assertArrayEquals(new double[]{10, 130, 50, 170, 105}, tr.getColumn(TrackResults.SENSFLUC_X_MEAN_ABS_PX), EPS);
			assertArrayEquals(new double[]{20, 40, 160, 180, 106}, tr.getColumn(TrackResults.SENSFLUC_Y_MEAN_ABS_PX), EPS);
			// Each factor is the overall mean 140 / 5 = 28 divided by the frame mean: 28 / 10 =
			// 2.8, 28 / 30, 28 / 20 = 1.4 and 28 / 40 = 0.7.
			double[] f = on ? new double[]{2.8, 28. / 30, 1.4, 0.7, 0.7} : new double[]{1, 1, 1, 1, 1};
			assertArrayEquals(f, tr.getColumn(TrackResults.SENSFLUC_CORR_FACTOR), EPS);
			// Frame 4 shares one factor, so its two tracks become 30 * 0.7 = 21 and 50 * 0.7 = 35.
			assertArrayEquals(on ? new double[]{28, 28, 28, 21, 35} : new double[]{10, 30, 20, 30, 50},
					tr.getColumn(TrackResults.MEAN_INT), EPS);
		}
	}

	@Test
	public void fovNonUniformityDividesTheFitAtTheCentreByTheFitAtTheTrack() throws IOException {
		/* intensity falls off quadratically from the FOV centre (49.5, 49.5) */
		double[][] tracks = new double[10][];
		double[] expected = new double[10];
		for (int i = 0; i < 10; i++) {
			double x = 10 + 35 * (i % 3) + i, y = 15 + 25 * (i / 3);
			double dx = x - 49.5, dy = y - 49.5;
			// Offsets are taken from the centre of the 100 px field, (49.5, 49.5). The cubic term
			// dx * dx * dy tests more than a plain paraboloid.
			tracks[i] = new double[]{1, x, y, 1000 - 0.05 * dx * dx - 0.02 * dy * dy + 0.001 * dx * dx * dy};
			// The fitted surface equals 1000 at the centre, so each factor is 1000 over the
			// intensity at the track.
			expected[i] = 1000 / tracks[i][3];
		}
		FNTDoptions fo = options();
		fo.correctionOptions.correctFOVnonUniformity = true;
		TrackResults tr = new FOVnonUniformityCorrector(tracks(fo, 1, tracks), fo).getCorrectedResults();
		assertArrayEquals(expected, tr.getColumn(TrackResults.FOV_CORR_FACTOR), 1e-6);
		double[] corrected = new double[10];
		Arrays.fill(corrected, 1000);
		assertArrayEquals(corrected, tr.getColumn(TrackResults.MEAN_INT), 1e-4);

		/* no more tracks than the 9 coefficients: left alone */
		tr = new FOVnonUniformityCorrector(tracks(fo, 1, Arrays.copyOf(tracks, 9)), fo).getCorrectedResults();
		assertArrayEquals(new double[]{1, 1, 1, 1, 1, 1, 1, 1, 1}, tr.getColumn(TrackResults.FOV_CORR_FACTOR), EPS);
		assertEquals(tracks[8][3], tr.getColumn(TrackResults.MEAN_INT)[8], EPS);
	}
}
