/*
 * Runs CommandLine, and the fntd.Test demo, each as a separate java process with this test's class
 * path and a temporary folder as working directory. Each test then checks the exit code, the
 * combined console output kept in output, and the CSV files written into that folder. The log is
 * written next to the folder rather than inside it, so the folder's file counts show only what the
 * run wrote. output holds the log of the most recent run and serves as the failure message.
 */
package fntd.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fntd.SampleImage;
import fntd.core.io.SaveImage;
import fntd.core.options.FNTDoptions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Batch runs of {@link CommandLine}, each in its own JVM (it ends with System.exit) in a temporary folder.
 */
public class CommandLineTest {

	/**
	 * The path is absolute because the child process runs in the temporary folder; callers append
	 * .zip or .xml.
	 */
	static final String SAMPLE = new File("src/main/resources/Tests/TestImage2").getAbsolutePath();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String output;

	int run(String... args) throws Exception {
		return run(CommandLine.class, args);
	}

	int run(Class<?> main, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(Arrays.asList(args));
		// Placing the log outside the temporary folder keeps it out of the folder's file counts.
		File log = new File(tmp.getRoot().getParentFile(), tmp.getRoot().getName() + ".log");
		Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(log).start();
		/* after an exception the JVM does not end by itself (worker threads) */
		if (!p.waitFor(5, TimeUnit.MINUTES)) p.destroyForcibly();
		// The second waitFor returns the exit code, also after a forced stop.
		int exit = p.waitFor();
		output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		log.delete();
		return exit;
	}

	/** @return number of data rows of a CSV file the run wrote */
	int rows(String name) throws IOException {
		// One line is the header, so it is subtracted.
		return Files.readAllLines(new File(tmp.getRoot(), name).toPath(), StandardCharsets.UTF_8).size() - 1;
	}

	@Test
	public void batchRunOnSampleWritesOneRowPerTrackAndTrackspot() throws Exception {
		assertEquals(output, 0, run("-s", "S", "-i", SAMPLE + ".zip", "-o", SAMPLE + ".xml"));
		assertEquals(SampleImage.TRACKS.length, rows("S_Tracks.csv"));
		// Both trackspot tables have eight rows for each track in SampleImage.TRACKS.
		assertEquals(SampleImage.TRACKS.length * 8, rows("S_Trackspots.csv"));
		assertEquals(SampleImage.TRACKS.length * 8, rows("S_TrackspotsRaw.csv"));
		// The raw table must not contain NaN anywhere.
		assertFalse("covxy of a spot tilted either way", new String(Files.readAllBytes(new File(tmp.getRoot(), "S_TrackspotsRaw.csv").toPath())).contains("NaN"));
	}

	@Test
	public void demoRunsOnShippedSampleFromProjectRoot() throws Exception {
		// The demo looks for src relative to its working directory, so a link to the project's src
		// is placed in the temporary folder.
		Files.createSymbolicLink(new File(tmp.getRoot(), "src").toPath(), new File("src").getAbsoluteFile().toPath());
		assertEquals(output, 0, run(fntd.Test.class));
		assertTrue(output, output.contains("Starting test run"));
		assertEquals(SampleImage.TRACKS.length, rows("TestImage2_Tracks.csv"));
	}

	@Test
	public void missingArgumentPrintsUsageAndExits1() throws Exception {
		String[] args = {"-s", "S", "-i", SAMPLE + ".zip", "-o", SAMPLE + ".xml"};
		// Each pass drops one option and its value, so -s, -i and -o are each missing once; each
		// such run must exit with 1 and print the option name without its dash, plus the usage
		// text.
		for (int i = 0; i < args.length; i += 2) {
			List<String> a = new ArrayList<>(Arrays.asList(args));
			a.subList(i, i + 2).clear();
			assertEquals(output, 1, run(a.toArray(new String[0])));
			assertTrue(output, output.contains("Missing required option: " + args[i].substring(1)) && output.contains("usage:"));
		}
		// None of the failed runs may leave a file behind.
		assertEquals(0, tmp.getRoot().list().length);
	}

	@Test
	public void amplitudeMethodAllWritesRawOnceAndTablesPerMethod() throws Exception {
		double[][] tracks = {{1, 10, 12, 0.2, 0.2}, {1, 28, 26, -0.2, 0.1}, {1, 14, 30, 0.1, -0.3}};
		String image = new File(tmp.getRoot(), "made.tif").getPath();
		SaveImage.saveTIFF(SampleImage.make(40, 6, tracks, new double[] {1.0}, 7), image);
		// The sample options are loaded with ID C and the method set to "all", then saved into the
		// working folder so the run can refer to them by the relative name all.xml.
		FNTDoptions options = new FNTDoptions(SAMPLE + ".xml", "C");
		options.processingOptions.amplitudeMethod = "all";
		options.saveAsXML(new File(tmp.getRoot(), "all.xml").getPath());
		assertEquals(output, 0, run("-s", "C", "-i", image, "-o", "all.xml"));
		// The folder should end up holding the two inputs, one raw table, and a Tracks and a
		// Trackspots table for each method listed in amplitudeMethods.
		List<String> expected = new ArrayList<>(Arrays.asList("made.tif", "all.xml", "C_TrackspotsRaw.csv"));
		for (String m : options.processingOptions.amplitudeMethods) {
			assertEquals(m, tracks.length, rows("C_" + m + "_Tracks.csv"));
			assertEquals(m, tracks.length * 6, rows("C_" + m + "_Trackspots.csv"));
			expected.add("C_" + m + "_Tracks.csv");
			expected.add("C_" + m + "_Trackspots.csv");
		}
		assertEquals(tracks.length * 6, rows("C_TrackspotsRaw.csv"));
		// The folder must contain exactly these files and nothing else.
		assertEquals(expected.size(), tmp.getRoot().list().length);
	}
}
