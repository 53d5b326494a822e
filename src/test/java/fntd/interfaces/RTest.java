/*
 * Takes the Rscript command from README.md and points its class path, sample ID and file paths at
 * this test's class path, a generated image and the absolute sample XML. It then runs the command
 * with Rscript and checks the three CSV tables written next to the image. assumeTrue skips the
 * test when no Rscript is found in /usr/bin or /usr/local/bin.
 */
package fntd.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import fntd.SampleImage;

import ij.io.FileSaver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * {@link R#Analyze} called from R through rJava with the README's command, on the test class path
 * and a made image.
 */
public class RTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void analyzeFromRWritesThreeTablesNextToImage() throws Exception {
		assumeTrue(new File("/usr/bin/Rscript").canExecute() || new File("/usr/local/bin/Rscript").canExecute());
		String readme = new String(Files.readAllBytes(Paths.get("README.md")), StandardCharsets.UTF_8);
		// 12 is the length of "Rscript -e '", so the expression starts just after the opening
		// quote and ends at the quote that closes the line.
		String expr = readme.substring(readme.indexOf("Rscript -e '") + 12);
		expr = expr.substring(0, expr.indexOf("'\n"));

		double[][] tracks = {{1, 10, 10, 0.2, 0.2}, {1, 26, 12, -0.2, 0.1}, {1, 16, 28, 0.1, -0.3}, {1, 30, 30, 0.2, 0.0}};
		File image = new File(tmp.getRoot(), "made.zip");
		new FileSaver(SampleImage.make(40, 6, tracks, new double[] {1.0}, 5)).saveAsZip(image.getPath());
		StringBuilder cp = new StringBuilder();
		// Builds an R argument list of quoted entries separated by commas, such as "a", "b".
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) cp.append(cp.length() > 0 ? ", \"" : "\"").append(e).append('"');
		// Each replace matches the README text literally; any text that is not found is left
		// unchanged in the expression.
		expr = expr.replace("c(\"target/FNTD_.jar\", Sys.glob(\"target/lib/*.jar\"))", "c(" + cp + ")")
				.replace("\"TestImage2\"", "\"RT\"")
				.replace("src/main/resources/Tests/TestImage2.zip", image.getPath())
				.replace("src/main/resources/Tests/TestImage2.xml", new File("src/main/resources/Tests/TestImage2.xml").getAbsolutePath());

		File log = tmp.newFile("R.log");
		Process p = new ProcessBuilder("Rscript", "-e", expr).redirectErrorStream(true).redirectOutput(log).start();
		if (!p.waitFor(5, TimeUnit.MINUTES)) p.destroyForcibly();
		int exit = p.waitFor();
		assertEquals(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8), 0, exit);
		// Each table has one header line, plus one row per track or six rows per track.
		assertEquals(tracks.length + 1, Files.readAllLines(new File(tmp.getRoot(), "RT_dfTracks.csv").toPath()).size());
		assertEquals(tracks.length * 6 + 1, Files.readAllLines(new File(tmp.getRoot(), "RT_dfTrackspots.csv").toPath()).size());
		assertEquals(tracks.length * 6 + 1, Files.readAllLines(new File(tmp.getRoot(), "RT_dfTrackspotsRaw.csv").toPath()).size());
	}
}
