package fntd.core;

import static org.junit.Assert.assertEquals;

import fntd.SampleImage;
import fntd.core.options.FNTDoptions;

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
	public void savedRawTableGivesSameTrackTable() throws Exception {
		FNTDoptions options = new FNTDoptions("src/main/resources/Tests/TestImage2.xml", "R");
		double[][] tracks = {{1, 12, 10, 0.2, 0.2}, {1, 30, 14, -0.2, 0.1}, {2, 20, 24, 0.1, -0.3}};
		FNTDworkflow wf = new FNTDworkflow(options, SampleImage.make(40, 6, tracks, new double[] {1.0, 1.2}, 3));
		wf.run();
		File raw = tmp.newFile("R_TrackspotsRaw.csv"), first = tmp.newFile("first.csv"), again = tmp.newFile("again.csv");
		wf.getTrackspotResultsRaw().saveToCSV(raw.getPath());
		wf.getTrackResults().saveToCSV(first.getPath());

		FNTDworkflow re = new FNTDworkflow(options, raw.getPath());
		re.run();
		re.getTrackResults().saveToCSV(again.getPath());
		List<String> expected = Files.readAllLines(first.toPath());
		assertEquals(tracks.length + 1, expected.size());
		assertEquals(expected, Files.readAllLines(again.toPath()));
	}
}
