/*
 * Holds four spot-detection settings: spot radius, cut-off score, threshold, and whether the
 * threshold is an absolute intensity rather than a percentile. Moves them between field
 * initializers, ImageJ preferences, the XML written by toXML, and a dialog. The initializers give
 * the defaults 3, 3.0, percentile and 0.5, and both the preference and XML constructors fall back
 * to these whenever a key or attribute is absent.
 */
package fntd.core.options;

import fntd.core.io.ReadXML;

import ij.Prefs;
import ij.gui.GenericDialog;

import java.awt.Font;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TrackerOptions {

	/* Tracker parameter */
	
	public int rad = 3;
	public double cut = 3.;
	public boolean absoluteThreshold = false;
	public double threshold = .5;
	
	final String dialogTitle = "FNTD Tracker Options"; 
	
	public TrackerOptions() {
	}

	/**
	 * The no-argument call does nothing, so the field initializers supply the defaults. With
	 * fromPrefs true, each value is replaced by its stored preference if one exists, using the
	 * dot-prefixed form that ImageJ gives the keys written by toPrefs.
	 */
	public TrackerOptions(boolean fromPrefs) {
		this();
		if (fromPrefs) {
			rad = Prefs.getInt(".FNTD.rad", rad);
			cut = Prefs.getDouble(".FNTD.cut", cut);
			absoluteThreshold = Prefs.getBoolean(".FNTD.absolute", absoluteThreshold);
			threshold = Prefs.getDouble(".FNTD.threshold", threshold);
		}
	}
	
	public void toPrefs() {
		Prefs.set("FNTD.rad", rad);
		Prefs.set("FNTD.cut", cut);
		// The absolute-threshold flag is stored under the key absolute, which the preference
		// constructor reads back, so the two names must match.
		Prefs.set("FNTD.absolute", absoluteThreshold);
		Prefs.set("FNTD.threshold", threshold);
		Prefs.savePreferences();
	}
	
	public TrackerOptions(int rad_in, double cut_in, boolean absoluteThreshold_in, double threshold_in, int criticalDistance_in) {
		this.rad = rad_in;
		this.cut = cut_in;
		this.absoluteThreshold = absoluteThreshold_in;
		this.threshold = threshold_in;
	}
	
	public TrackerOptions(TrackerOptions org) {
		this.rad = org.rad;
		this.cut = org.cut;
		this.absoluteThreshold = org.absoluteThreshold;
		this.threshold = org.threshold;
	}
	
	/**
	 * read in from prev analysis XML output
	 * @param optionXML
	 */
	public TrackerOptions(ReadXML optionXML) {
		// Attribute names mirror toXML, so a Tracker element written there restores the same
		// values, and any missing attribute keeps its field default.
		this();
		this.rad = optionXML.getValue("Tracker", "Radius", this.rad);
		this.cut = optionXML.getValue("Tracker", "Cut-off", this.cut);
		this.threshold = optionXML.getValue("Tracker", "Threshold", this.threshold);
		this.absoluteThreshold = optionXML.getValue("Tracker", "AbsoluteThreshold", this.absoluteThreshold);
	}
	
	
	/**
	 * generic dialog for modifying above parameters
	 */
	public void getValuesViaDialog() {
		GenericDialog gd = new GenericDialog(this.dialogTitle);
		initDialog(gd);
		gd.showDialog();       /* calling the generic dialog */
		if (gd.wasCanceled()) return;
		
		// The radius is read as a double and truncated toward zero by the int cast, so a typed 3.7
		// becomes 3. The reads follow the order in which initDialog adds the fields.
		this.rad = (int) gd.getNextNumber();
		this.cut = gd.getNextNumber();
		this.absoluteThreshold = gd.getNextBoolean();
		this.threshold = gd.getNextNumber();
	}
	

	/**
	 * Adds the inputs in the order getValuesViaDialog reads them: radius, cut-off, checkbox,
	 * threshold. The message lines need no reads, and the radius is shown without decimals while
	 * the threshold shows four.
	 */
	private void initDialog(GenericDialog gd) {
		gd.addMessage("MOSAIC Feature Point Detection parameters", new Font("SansSerif", Font.BOLD, 15));
		gd.addMessage("Approx. radius of trackspots (in px)");
		gd.addNumericField("Particle radius", this.rad, 0);
		gd.addMessage("Cut-off score for non-trackspot discrimination");
		gd.addNumericField("Cut-off", this.cut, 2);
		gd.addMessage("Upper limit for trackspot acceptance");
		gd.addCheckbox("Use absolute intensity value instead of percentile", this.absoluteThreshold);
		gd.addNumericField("Threshold", this.threshold, 4);
	}
	
	/**
	 * XML output of all tracker options
	 */
	public Element toXML(Document doc) {
		// Returns a detached Tracker element, so the caller must append it to the document.
		Element trackerOps = doc.createElement("Tracker");
		trackerOps.setAttribute("Radius", String.valueOf(this.rad));
		trackerOps.setAttribute("Cut-off", String.valueOf(this.cut));
		trackerOps.setAttribute("Threshold", String.valueOf(this.threshold));
		trackerOps.setAttribute("AbsoluteThreshold", String.valueOf(this.absoluteThreshold));
		return trackerOps;
	}
	
}
