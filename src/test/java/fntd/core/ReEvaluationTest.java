/*
 * Checks that re-running the workflow from a saved raw trackspot table gives the same track and
 * trackspot CSV files as the run on the image, both with the shipped options and with the Gauss
 * background and volume. It also checks that a frame with no tracks and a single-slice scan still
 * give tracks, and that a minimum slice count no track reaches leaves both tables empty.
 */
package fntd.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import fntd.SampleImage;
import fntd.core.options.FNTDoptions;
import fntd.core.tracking.TrackResults;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReEvaluationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void savedRawTableGivesSameTrackAndTrackspotTables() throws Exception {
		FNTDoptions options = new FNTDoptions("src/main/resources/Tests/TestImage2.xml", "R");
		// Three tracks spread over two frames.
		double[][] tracks = {{1, 12, 10, 0.2, 0.2}, {1, 30, 14, -0.2, 0.1}, {2, 20, 24, 0.1, -0.3}};
		// as shipped, then with the Gauss background and volume, which read every column of the raw table
		for (boolean gauss : new boolean[] {false, true}) {
			if (gauss) {
				options.correctionOptions.correctionBackground = "Gauss";
				options.processingOptions.amplitudeMethod = "Gauss.volume";
			}
			FNTDworkflow wf = new FNTDworkflow(options, SampleImage.make(40, 6, tracks, new double[] {1.0, 1.2}, 3));
			wf.run();
			File raw = tmp.newFile(), first = tmp.newFile(), again = tmp.newFile();
			File spots = tmp.newFile(), spotsAgain = tmp.newFile();
			wf.getTrackspotResultsRaw().saveToCSV(raw.getPath());
			wf.getTrackResults().saveToCSV(first.getPath());
			wf.getTrackspotResults().saveToCSV(spots.getPath());

			// This workflow is built from the CSV path alone, with no image.
			FNTDworkflow re = new FNTDworkflow(options, raw.getPath());
			re.run();
			re.getTrackResults().saveToCSV(again.getPath());
			re.getTrackspotResults().saveToCSV(spotsAgain.getPath());
			List<String> expected = Files.readAllLines(first.toPath());
			// The table has a header line plus one line per track, so 4 lines here.
			assertEquals(tracks.length + 1, expected.size());
			assertEquals(expected, Files.readAllLines(again.toPath()));
			assertEquals(Files.readAllLines(spots.toPath()), Files.readAllLines(spotsAgain.toPath()));
		}
	}

	@Test
	public void frameWithoutTracksAndSingleSliceScanAreEvaluated() throws Exception {
		FNTDoptions options = new FNTDoptions("src/main/resources/Tests/TestImage2.xml", "E");
		// An absolute threshold of 100 replaces the shipped threshold setting.
		options.trackerOptions.absoluteThreshold = true;
		options.trackerOptions.threshold = 100;
		double[][] tracks = {{1, 12, 10, 0.2, 0.2}, {3, 20, 24, 0.1, -0.3}};
		// frame 2 holds no trackspot, then a single slice where each trackspot is a track
		for (int nSlices : new int[] {6, 1}) {
			FNTDworkflow wf = new FNTDworkflow(options, SampleImage.make(40, nSlices, tracks, new double[] {1.0, 1.2, 0.9}, 3));
			wf.run();
			// Frame 2 is drawn with no track, so the frame column lists only frames 1 and 3.
			assertArrayEquals(new double[] {1, 3}, wf.getTrackResults().getColumn(TrackResults.FRAME_NO), 0);
		}
		// no track as long as asked for: no valid trackspot, empty tables
		options.processingOptions.minNoSlices = 10;
		FNTDworkflow wf = new FNTDworkflow(options, SampleImage.make(40, 6, tracks, new double[] {1.0, 1.2, 0.9}, 3));
		wf.run();
		assertEquals(0, wf.getTrackspotResults().getNTrackSpots());
		assertEquals(0, wf.getTrackResults().getNTracks());
	}
}
