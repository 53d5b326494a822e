/*
 * Checks that the build info read from the version file starts with a version 1 number and holds
 * no "n/a".
 */
package fntd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {

	@Test
	public void buildInfoIsReadFromVersionFile() {
		String info = About.getBuildInfo();
		assertTrue(info, info.startsWith("Version: 1."));
		assertFalse(info, info.contains("n/a"));
	}
}
