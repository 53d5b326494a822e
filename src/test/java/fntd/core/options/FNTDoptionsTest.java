/*
 * Checks that FNTDoptions survive a save to XML and a load back, that attributes missing from a
 * file keep their defaults, that calibration coefficients pass through Prefs, and that the copy
 * constructor shares nothing with its source. The reflection helpers change every public instance
 * field of type int, double, boolean, String or double[] across the seven option parts, and
 * compare the parts field by field. Because they walk getFields, a newly added field of one of
 * those types is covered without changing the tests. parts and assertSameValues work as a pair:
 * the parts are matched by their position in the array.
 */
package fntd.core.options;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FNTDoptionsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The order here fixes how assertSameValues pairs the parts of two option sets, so it must
	 * stay the same for every call.
	 */
	public static Object[] parts(FNTDoptions o) {
		return new Object[] {o.sampleOptions, o.trackerOptions, o.linkerOptions, o.processingOptions,
				o.correctionOptions, o.runOptions, o.calibrationOptions};
	}

	/** every public value field of every part gets a value that differs from its default */
	public static void changeAll(Object... parts) throws Exception {
		// i counts fields across all parts, so each field gets its own change; for example, the
		// third field found gets +3 if int or +3.25 if double.
		int i = 0;
		for (Object part : parts) {
			for (Field f : part.getClass().getFields()) {
				// Static fields are skipped because changing them would also change the default
				// instance that the results are compared against.
				if (Modifier.isStatic(f.getModifiers())) continue;
				i++;
				Class<?> t = f.getType();
				// Fields of any other type keep their value.
				if (t == int.class) f.setInt(part, f.getInt(part) + i);
				else if (t == double.class) f.setDouble(part, f.getDouble(part) + i + 0.25);
				else if (t == boolean.class) f.setBoolean(part, !f.getBoolean(part));
				else if (t == String.class) f.set(part, "v" + i);
				else if (t == double[].class) f.set(part, new double[] {i, -i, 0.5, 2 * i});
			}
		}
	}

	/**
	 * e and a must hold parts in the same order; fields are looked up on e's class, and double
	 * arrays must match exactly (delta 0).
	 */
	public static void assertSameValues(Object[] e, Object[] a) throws Exception {
		for (int k = 0; k < e.length; k++) {
			for (Field f : e[k].getClass().getFields()) {
				if (f.getType() == double[].class) assertArrayEquals(f.getName(), (double[]) f.get(e[k]), (double[]) f.get(a[k]), 0);
				else if (f.getType().isArray()) assertArrayEquals(f.getName(), (Object[]) f.get(e[k]), (Object[]) f.get(a[k]));
				else assertEquals(f.getName(), f.get(e[k]), f.get(a[k]));
			}
		}
	}

	@Test
	public void saveThenLoadGivesEqualValues() throws Exception {
		FNTDoptions org = new FNTDoptions(false);
		org.sampleID = "S7";
		changeAll(parts(org));
		String path = tmp.newFile("o.xml").getPath();
		org.saveAsXML(path);

		// With an empty ID the sample ID is taken from the file; the last assertion shows that a
		// non-empty ID given here replaces it.
		FNTDoptions loaded = new FNTDoptions(path, "");
		assertEquals("S7", loaded.sampleID);
		assertSameValues(parts(org), parts(loaded));
		assertEquals("given ID wins", "B2", new FNTDoptions(path, "B2").sampleID);
	}

	@Test
	public void attributeMissingFromFileKeepsDefault() throws Exception {
		File f = tmp.newFile("part.xml");
		// Only six values are written, using the attribute names of the file format, inside
		// otherwise empty or missing elements.
		Files.write(f.toPath(), ("<FNTDoptions><Sample BeamParticle=\"C-12\"/><SurfaceParameters zOffset.um=\"12.5\"/>"
				+ "<Processing MinNoSlices=\"9\" AmplitudeMethod=\"all\" RemoveFirstSlice=\"TRUE\"/>"
				+ "<Coefficients Coef1=\"2\" Coef2=\"3\"/></FNTDoptions>").getBytes("UTF-8"));
		FNTDoptions o = new FNTDoptions(f.getPath(), "X");
		FNTDoptions d = new FNTDoptions(false);
		assertEquals("C-12", o.sampleOptions.beamParticle);
		assertEquals(12.5, o.sampleOptions.surfaceParam_zOffset_um, 0);
		assertEquals(9, o.processingOptions.minNoSlices);
		assertEquals("all", o.processingOptions.amplitudeMethod);
		assertEquals(true, o.processingOptions.removeFirstSlice);
		assertArrayEquals(new double[] {2, 3}, o.calibrationOptions.coefficients, 0);
		// everything else as the defaults
		o.sampleOptions.beamParticle = d.sampleOptions.beamParticle;
		o.sampleOptions.surfaceParam_zOffset_um = d.sampleOptions.surfaceParam_zOffset_um;
		o.processingOptions.minNoSlices = d.processingOptions.minNoSlices;
		o.processingOptions.amplitudeMethod = d.processingOptions.amplitudeMethod;
		o.processingOptions.removeFirstSlice = d.processingOptions.removeFirstSlice;
		o.calibrationOptions.coefficients = d.calibrationOptions.coefficients;
		assertSameValues(parts(d), parts(o));
	}

	@Test
	public void calibrationCoefficientsGoThroughPrefs() {
		CalibrationOptions c = new CalibrationOptions();
		c.coefficients = new double[] {2, 3, 4};
		c.toPrefs();
		// Expects the constructor taking true to return the coefficients that toPrefs stored.
		assertArrayEquals(c.coefficients, new CalibrationOptions(true).coefficients, 0);
	}

	@Test
	public void copyIsDeep() throws Exception {
		FNTDoptions org = new FNTDoptions(false);
		// Only the copy is changed, so the original must still equal a fresh default; any shared
		// part or array would fail that check.
		FNTDoptions copy = new FNTDoptions(org);
		changeAll(parts(copy));
		assertSameValues(parts(new FNTDoptions(false)), parts(org));
		// Confirms that the copy did change, using one sample field.
		assertNotEquals(org.sampleOptions.opticalParam_n2, copy.sampleOptions.opticalParam_n2, 0);
	}
}
