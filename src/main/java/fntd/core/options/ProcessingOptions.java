/*
 * Holds the options for image processing, track filtering and trackspot evaluation, and moves them
 * between the defaults, the ImageJ preferences, an XML element and a GenericDialog. Each of the
 * seven parameters is handled in the same order by the boolean constructor, toPrefs, the ReadXML
 * constructor, the dialog and toXML, so a new option needs an entry in each.
 */
package fntd.core.options;

import fntd.core.io.ReadXML;

import ij.Prefs;
import ij.gui.GenericDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProcessingOptions {

	/* image processing */
	public boolean removeFirstSlice = false;
	/* track filtering */
	public int minNoTrackspots = 3;
	/**
	 * Like the trackspot count above, a track must reach this count before it is kept.
	 */
	public int minNoSlices = 3;
	/* trackspot evaluation (px) */
	public double evaluationRadius = 3.;
	public double criticalDistance = 3.;
	/* derived amplitude and width; "all" (from an options file only) runs every amplitude method */
	public String amplitudeMethod = "Maximum";
	/**
	 * Choices offered in the dialog; "all" is not among them, so it can only come from prefs or
	 * XML.
	 */
	public String[] amplitudeMethods = {"Maximum", "Sum", "Gauss.amplitude", "Gauss.volume"};
	public String widthMethod = "Average";
	final String[] widthMethods = {"Average", "x", "y", "min"};

	final String dialogTitle = "FNTD Processing Options";

	public ProcessingOptions() {
	}

	/**
	 * Prefs.set stores keys with a leading dot, hence the .FNTD. prefix here against FNTD. in
	 * toPrefs; missing keys keep the field defaults.
	 */
	public ProcessingOptions(boolean fromPrefs) {
		this();
		if (fromPrefs) {
			removeFirstSlice = Prefs.getBoolean(".FNTD.removeFirstSlice", removeFirstSlice);
			minNoTrackspots = Prefs.getInt(".FNTD.minNoTrackspots", minNoTrackspots);
			minNoSlices = Prefs.getInt(".FNTD.minNoSlices", minNoSlices);
			evaluationRadius = Prefs.getDouble(".FNTD.evaluationRadius", evaluationRadius);
			criticalDistance = Prefs.getDouble(".FNTD.criticalDistance", criticalDistance);
			amplitudeMethod = Prefs.getString(".FNTD.amplitudeMethod", amplitudeMethod);
			widthMethod = Prefs.getString(".FNTD.widthMethod", widthMethod);
		}
	}

	/**
	 * Only the seven options are copied; amplitudeMethods keeps the copy's own initial list.
	 */
	public ProcessingOptions(ProcessingOptions org) {
		this.removeFirstSlice = org.removeFirstSlice;
		this.minNoTrackspots = org.minNoTrackspots;
		this.minNoSlices = org.minNoSlices;
		this.evaluationRadius = org.evaluationRadius;
		this.criticalDistance = org.criticalDistance;
		this.amplitudeMethod = org.amplitudeMethod;
		this.widthMethod = org.widthMethod;
	}

	public void toPrefs() {
		Prefs.set("FNTD.removeFirstSlice", removeFirstSlice);
		Prefs.set("FNTD.minNoTrackspots", minNoTrackspots);
		Prefs.set("FNTD.minNoSlices", minNoSlices);
		Prefs.set("FNTD.evaluationRadius", evaluationRadius);
		Prefs.set("FNTD.criticalDistance", criticalDistance);
		Prefs.set("FNTD.amplitudeMethod", amplitudeMethod);
		Prefs.set("FNTD.widthMethod", widthMethod);
		// Writes the in-memory preferences to the preferences file.
		Prefs.savePreferences();
	}

	/**
	 * read in from prev analysis XML output
	 * @param optionXML
	 */
	public ProcessingOptions(ReadXML optionXML) {
		// Attribute names are those toXML writes under Processing.
		this();
		this.removeFirstSlice = optionXML.getValue("Processing", "RemoveFirstSlice", this.removeFirstSlice);
		this.minNoTrackspots = optionXML.getValue("Processing", "MinNoTrackspots", this.minNoTrackspots);
		this.minNoSlices = optionXML.getValue("Processing", "MinNoSlices", this.minNoSlices);
		this.evaluationRadius = optionXML.getValue("Processing", "EvaluationRadius", this.evaluationRadius);
		this.criticalDistance = optionXML.getValue("Processing", "CriticalDistance", this.criticalDistance);
		this.amplitudeMethod = optionXML.getValue("Processing", "AmplitudeMethod", this.amplitudeMethod);
		this.widthMethod = optionXML.getValue("Processing", "WidthMethod", this.widthMethod);
	}

	/**
	 * generic dialog for modifying above parameters
	 */
	public void getValuesViaDialog() {
		GenericDialog gd = new GenericDialog(this.dialogTitle);
		gd.addCheckbox("Remove_first_slice", this.removeFirstSlice);
		gd.addMessage("Track filtering");
		gd.addNumericField("Min_trackspots", this.minNoTrackspots, 0);
		gd.addNumericField("Min_slices", this.minNoSlices, 0);
		gd.addMessage("Trackspot evaluation (in px)");
		gd.addNumericField("Evaluation_radius", this.evaluationRadius, 2);
		gd.addNumericField("Critical_distance", this.criticalDistance, 2);
		// The current method is preselected in each choice.
		gd.addChoice("Amplitude_method", this.amplitudeMethods, this.amplitudeMethod);
		gd.addChoice("Width_method", this.widthMethods, this.widthMethod);
		gd.showDialog();
		// Cancelling leaves every field unchanged.
		if (gd.wasCanceled()) return;

		// Reads must follow the order of the add calls, boolean first; the casts truncate
		// fractional counts.
		this.removeFirstSlice = gd.getNextBoolean();
		this.minNoTrackspots = (int) gd.getNextNumber();
		this.minNoSlices = (int) gd.getNextNumber();
		this.evaluationRadius = gd.getNextNumber();
		this.criticalDistance = gd.getNextNumber();
		// A choice can only return one of the offered labels, so a saved "all" is replaced once
		// the dialog is confirmed.
		this.amplitudeMethod = gd.getNextChoice();
		this.widthMethod = gd.getNextChoice();
	}

	/**
	 * XML output of all processing options
	 */
	public Element toXML(Document doc) {
		// The strings go in as they are; the element is returned unattached.
		Element processingOps = doc.createElement("Processing");
		processingOps.setAttribute("RemoveFirstSlice", String.valueOf(this.removeFirstSlice));
		processingOps.setAttribute("MinNoTrackspots", String.valueOf(this.minNoTrackspots));
		processingOps.setAttribute("MinNoSlices", String.valueOf(this.minNoSlices));
		processingOps.setAttribute("EvaluationRadius", String.valueOf(this.evaluationRadius));
		processingOps.setAttribute("CriticalDistance", String.valueOf(this.criticalDistance));
		processingOps.setAttribute("AmplitudeMethod", this.amplitudeMethod);
		processingOps.setAttribute("WidthMethod", this.widthMethod);
		return processingOps;
	}

}
