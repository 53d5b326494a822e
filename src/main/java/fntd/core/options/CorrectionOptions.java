/*
 * Holds the correction settings of an FNTD analysis: background subtraction with its window size,
 * spherical-aberration handling with a reference slice, count-rate options, and three
 * track-intensity corrections. Values start from the field defaults and can be loaded from the
 * ImageJ preferences, a copy, the Corrections element of an options XML file, or a dialog. They
 * are written back to the preferences or to that XML element. Preference keys, XML attribute names
 * and dialog fields are matched by name or by order, so a new option needs an entry in each of
 * these places.
 */
package fntd.core.options;

import fntd.core.io.ReadXML;

import ij.Prefs;
import ij.gui.GenericDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CorrectionOptions {

	/* background subtraction */
	public String[] correctionsBackground = {"None", "Mosaic", "Gauss"};
	/**
	 * Should be one of correctionsBackground so the dialog's choice list can preselect it.
	 */
	public String correctionBackground = "Mosaic";
	/**
	 * Window size in pixels, as the dialog labels it.
	 */
	public int backgroundWindowSize = 50;
	/* spherical aberration */
	public String[] correctionsSpherAbb = {"None", "Normalization"};
	public String correctionSpherAbb = "None";
	/**
	 * Per the dialog label, 0 means no reference slice.
	 */
	public int referenceSlice = 0;
	/* count rate */
	public boolean correctSaturation = false;
	public boolean useAdjustedCountRate = false;
	/* track corrections */
	public boolean correctAngularDependency = false;
	public boolean correctSensitivityFluctuation = false;
	public boolean correctFOVnonUniformity = false;

	final String dialogTitle = "FNTD Correction Options";

	public CorrectionOptions() {
	}

	/**
	 * Each value is replaced by the one stored under its key, and the field default is kept where
	 * nothing is stored.
	 */
	public CorrectionOptions(boolean fromPrefs) {
		this();
		if (fromPrefs) {
			// The getters use keys with a leading dot because Prefs.set in toPrefs adds that dot
			// itself, so both spellings address the same entries.
			correctionBackground = Prefs.getString(".FNTD.correctionBackground", correctionBackground);
			backgroundWindowSize = Prefs.getInt(".FNTD.backgroundWindowSize", backgroundWindowSize);
			correctionSpherAbb = Prefs.getString(".FNTD.correctionSpherAbb", correctionSpherAbb);
			referenceSlice = Prefs.getInt(".FNTD.referenceSlice", referenceSlice);
			correctSaturation = Prefs.getBoolean(".FNTD.correctSaturation", correctSaturation);
			useAdjustedCountRate = Prefs.getBoolean(".FNTD.useAdjustedCountRate", useAdjustedCountRate);
			correctAngularDependency = Prefs.getBoolean(".FNTD.correctAngularDependency", correctAngularDependency);
			correctSensitivityFluctuation = Prefs.getBoolean(".FNTD.correctSensitivityFluctuation", correctSensitivityFluctuation);
			correctFOVnonUniformity = Prefs.getBoolean(".FNTD.correctFOVnonUniformity", correctFOVnonUniformity);
		}
	}

	/**
	 * Copies the nine option values; the choice arrays and the dialog title come from the new
	 * object's field initialisers.
	 */
	public CorrectionOptions(CorrectionOptions org) {
		this.correctionBackground = org.correctionBackground;
		this.backgroundWindowSize = org.backgroundWindowSize;
		this.correctionSpherAbb = org.correctionSpherAbb;
		this.referenceSlice = org.referenceSlice;
		this.correctSaturation = org.correctSaturation;
		this.useAdjustedCountRate = org.useAdjustedCountRate;
		this.correctAngularDependency = org.correctAngularDependency;
		this.correctSensitivityFluctuation = org.correctSensitivityFluctuation;
		this.correctFOVnonUniformity = org.correctFOVnonUniformity;
	}

	public void toPrefs() {
		Prefs.set("FNTD.correctionBackground", correctionBackground);
		Prefs.set("FNTD.backgroundWindowSize", backgroundWindowSize);
		Prefs.set("FNTD.correctionSpherAbb", correctionSpherAbb);
		Prefs.set("FNTD.referenceSlice", referenceSlice);
		Prefs.set("FNTD.correctSaturation", correctSaturation);
		Prefs.set("FNTD.useAdjustedCountRate", useAdjustedCountRate);
		Prefs.set("FNTD.correctAngularDependency", correctAngularDependency);
		Prefs.set("FNTD.correctSensitivityFluctuation", correctSensitivityFluctuation);
		Prefs.set("FNTD.correctFOVnonUniformity", correctFOVnonUniformity);
		// Writes the preferences file immediately, so every call to toPrefs costs a file write.
		Prefs.savePreferences();
	}

	/**
	 * read in from prev analysis XML output
	 * @param optionXML
	 */
	public CorrectionOptions(ReadXML optionXML) {
		this();
		// Attribute names must match those written by toXML. A missing element or attribute keeps
		// the default, while numeric text that does not parse throws NumberFormatException from
		// ReadXML.
		this.correctionBackground = optionXML.getValue("Corrections", "Background", this.correctionBackground);
		this.backgroundWindowSize = optionXML.getValue("Corrections", "BackgroundWindowSize", this.backgroundWindowSize);
		this.correctionSpherAbb = optionXML.getValue("Corrections", "SphericalAberration", this.correctionSpherAbb);
		this.referenceSlice = optionXML.getValue("Corrections", "ReferenceSlice", this.referenceSlice);
		// Booleans go through Boolean.parseBoolean, so any text other than "true" (in any case)
		// reads as false.
		this.correctSaturation = optionXML.getValue("Corrections", "Saturation", this.correctSaturation);
		this.useAdjustedCountRate = optionXML.getValue("Corrections", "AdjustedCountRate", this.useAdjustedCountRate);
		this.correctAngularDependency = optionXML.getValue("Corrections", "AngularDependency", this.correctAngularDependency);
		this.correctSensitivityFluctuation = optionXML.getValue("Corrections", "SensitivityFluctuation", this.correctSensitivityFluctuation);
		this.correctFOVnonUniformity = optionXML.getValue("Corrections", "FOVnonUniformity", this.correctFOVnonUniformity);
	}

	/**
	 * generic dialog for modifying above parameters
	 */
	public void getValuesViaDialog() {
		GenericDialog gd = new GenericDialog(this.dialogTitle);
		gd.addChoice("Background_subtraction", this.correctionsBackground, this.correctionBackground);
		gd.addNumericField("Window_size (pixel)", this.backgroundWindowSize, 0);
		gd.addChoice("Spherical_aberration", this.correctionsSpherAbb, this.correctionSpherAbb);
		gd.addNumericField("Reference_slice (0 for none)", this.referenceSlice, 0);
		gd.addCheckbox("Correct_saturation", this.correctSaturation);
		gd.addCheckbox("Adjusted_count_rate", this.useAdjustedCountRate);
		gd.addCheckbox("Angular_dependency", this.correctAngularDependency);
		gd.addCheckbox("Sensitivity_fluctuation", this.correctSensitivityFluctuation);
		gd.addCheckbox("FOV_non-uniformity", this.correctFOVnonUniformity);
		gd.showDialog();
		// On cancel every field keeps its previous value.
		if (gd.wasCanceled()) return;

		// The getNext calls must follow the order of the add calls above, because GenericDialog
		// hands back each kind of field in sequence.
		this.correctionBackground = gd.getNextChoice();
		// The cast truncates toward zero, so an entry of 50.9 becomes 50.
		this.backgroundWindowSize = (int) gd.getNextNumber();
		this.correctionSpherAbb = gd.getNextChoice();
		this.referenceSlice = (int) gd.getNextNumber();
		this.correctSaturation = gd.getNextBoolean();
		this.useAdjustedCountRate = gd.getNextBoolean();
		this.correctAngularDependency = gd.getNextBoolean();
		this.correctSensitivityFluctuation = gd.getNextBoolean();
		this.correctFOVnonUniformity = gd.getNextBoolean();
	}

	/**
	 * XML output of all correction options
	 */
	public Element toXML(Document doc) {
		Element correctionOps = doc.createElement("Corrections");
		correctionOps.setAttribute("Background", this.correctionBackground);
		// String.valueOf writes values such as 50 or false, which the ReadXML constructor parses
		// back.
		correctionOps.setAttribute("BackgroundWindowSize", String.valueOf(this.backgroundWindowSize));
		correctionOps.setAttribute("SphericalAberration", this.correctionSpherAbb);
		correctionOps.setAttribute("ReferenceSlice", String.valueOf(this.referenceSlice));
		correctionOps.setAttribute("Saturation", String.valueOf(this.correctSaturation));
		correctionOps.setAttribute("AdjustedCountRate", String.valueOf(this.useAdjustedCountRate));
		correctionOps.setAttribute("AngularDependency", String.valueOf(this.correctAngularDependency));
		correctionOps.setAttribute("SensitivityFluctuation", String.valueOf(this.correctSensitivityFluctuation));
		correctionOps.setAttribute("FOVnonUniformity", String.valueOf(this.correctFOVnonUniformity));
		return correctionOps;
	}

}
