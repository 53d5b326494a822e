/*
 * Keeps the three batch file locations as strings and moves them between the preferences, an XML
 * element, a GenericDialog and copies, with the same fields in each method.
 */
package fntd.core.options;

import fntd.core.io.ReadXML;

import ij.Prefs;
import ij.gui.GenericDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RunOptions {

	/* batch files, relative to the folder of the imported R-package xml-file */
	public String dataPath = "";
	public String metaDataFile = "";
	public String trackingParFile = "";

	final String dialogTitle = "FNTD Batch Options";

	public RunOptions() {
	}

	/**
	 * Reads use the dotted keys that Prefs.set stores; unset keys leave the empty-string defaults.
	 */
	public RunOptions(boolean fromPrefs) {
		this();
		if (fromPrefs) {
			dataPath = Prefs.getString(".FNTD.dataPath", dataPath);
			metaDataFile = Prefs.getString(".FNTD.metaDataFile", metaDataFile);
			trackingParFile = Prefs.getString(".FNTD.trackingParFile", trackingParFile);
		}
	}

	/**
	 * Strings are shared, which is harmless since they cannot change.
	 */
	public RunOptions(RunOptions org) {
		this.dataPath = org.dataPath;
		this.metaDataFile = org.metaDataFile;
		this.trackingParFile = org.trackingParFile;
	}

	public void toPrefs() {
		Prefs.set("FNTD.dataPath", dataPath);
		Prefs.set("FNTD.metaDataFile", metaDataFile);
		Prefs.set("FNTD.trackingParFile", trackingParFile);
		// Persists the preferences table to its file.
		Prefs.savePreferences();
	}

	/**
	 * read in from prev analysis XML output
	 * @param optionXML
	 */
	public RunOptions(ReadXML optionXML) {
		// Looks up the attribute names toXML writes under Run.
		this();
		this.dataPath = optionXML.getValue("Run", "DataPath", this.dataPath);
		this.metaDataFile = optionXML.getValue("Run", "MetaDataFile", this.metaDataFile);
		this.trackingParFile = optionXML.getValue("Run", "TrackingParFile", this.trackingParFile);
	}

	/**
	 * generic dialog for modifying above parameters
	 */
	public void getValuesViaDialog() {
		GenericDialog gd = new GenericDialog(this.dialogTitle);
		gd.addStringField("Data_path", this.dataPath, 30);
		gd.addStringField("Meta_data_file", this.metaDataFile, 30);
		gd.addStringField("Tracking_parameter_file", this.trackingParFile, 30);
		gd.showDialog();
		// Cancelling keeps the previous paths; otherwise the strings are read in the order they
		// were added.
		if (gd.wasCanceled()) return;

		this.dataPath = gd.getNextString();
		this.metaDataFile = gd.getNextString();
		this.trackingParFile = gd.getNextString();
	}

	/**
	 * XML output of all run options
	 */
	public Element toXML(Document doc) {
		// The empty defaults are written as empty attributes; the element still has to be appended
		// by the caller.
		Element runOps = doc.createElement("Run");
		runOps.setAttribute("DataPath", this.dataPath);
		runOps.setAttribute("MetaDataFile", this.metaDataFile);
		runOps.setAttribute("TrackingParFile", this.trackingParFile);
		return runOps;
	}

}
