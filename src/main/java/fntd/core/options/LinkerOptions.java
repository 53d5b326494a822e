/*
 * Holds the linker's parameters as public fields and moves them between four places: the built-in
 * defaults, the ImageJ preferences (read by the boolean constructor, written by toPrefs), an XML
 * element (written by toXML, read back by the ReadXML constructor) and a GenericDialog that edits
 * the fields in place. The same twelve parameters appear in the same order in every method, so a
 * new parameter has to be added to each of them, the copy constructor included.
 */
package fntd.core.options;

import fntd.core.io.ReadXML;

import ij.Prefs;
import ij.gui.GenericDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LinkerOptions {

	/* Linker parameter (meaning: KouwenbergLinker) */

	public int linkRange = 1;
	/**
	 * KouwenbergLinker multiplies this by the slice gap, so with 10 px and a gap of 2 slices a
	 * link may span 20 px.
	 */
	public double maxDisplacement = 10.;
	public double radius = 3.;
	public double lSpace = 1.;
	public double l_i = 1.;
	public double l_v = 1.;
	public double l_a = 1.;
	/**
	 * Links whose angle to the track's direction is larger are skipped; a link with no direction
	 * yet gets -1 and always passes.
	 */
	public double maxAngle = 90.;
	/**
	 * Number of earlier links walked back to find the direction a new link is compared with.
	 */
	public int angleHistory = 3;
	public boolean relink = false;
	/**
	 * A relink is made only if its cost is at most this times the mean link cost of both tracks,
	 * e.g. mean 4 and factor 1.5 allow up to 6.
	 */
	public double relink_cost_factor = 1.;
	public double relink_distance = 10.;

	final String dialogTitle = "FNTD Linker Options";

	public LinkerOptions() {
	}

	/**
	 * Each lookup falls back to the field's initial value; Prefs.set stores keys with a leading
	 * dot, which is why these reads name .FNTD.… while toPrefs writes FNTD.…, and the radius is
	 * kept under linkerRadius.
	 */
	public LinkerOptions(boolean fromPrefs) {
		this();
		if (fromPrefs) {
			linkRange = Prefs.getInt(".FNTD.linkRange", linkRange);
			maxDisplacement = Prefs.getDouble(".FNTD.maxDisplacement", maxDisplacement);
			radius = Prefs.getDouble(".FNTD.linkerRadius", radius);
			lSpace = Prefs.getDouble(".FNTD.lSpace", lSpace);
			l_i = Prefs.getDouble(".FNTD.l_i", l_i);
			l_v = Prefs.getDouble(".FNTD.l_v", l_v);
			l_a = Prefs.getDouble(".FNTD.l_a", l_a);
			maxAngle = Prefs.getDouble(".FNTD.maxAngle", maxAngle);
			angleHistory = Prefs.getInt(".FNTD.angleHistory", angleHistory);
			relink = Prefs.getBoolean(".FNTD.relink", relink);
			relink_cost_factor = Prefs.getDouble(".FNTD.relink_cost_factor", relink_cost_factor);
			relink_distance = Prefs.getDouble(".FNTD.relink_distance", relink_distance);
		}
	}

	/**
	 * All fields are primitives, so the copy can be changed without touching org.
	 */
	public LinkerOptions(LinkerOptions org) {
		this.linkRange = org.linkRange;
		this.maxDisplacement = org.maxDisplacement;
		this.radius = org.radius;
		this.lSpace = org.lSpace;
		this.l_i = org.l_i;
		this.l_v = org.l_v;
		this.l_a = org.l_a;
		this.maxAngle = org.maxAngle;
		this.angleHistory = org.angleHistory;
		this.relink = org.relink;
		this.relink_cost_factor = org.relink_cost_factor;
		this.relink_distance = org.relink_distance;
	}

	public void toPrefs() {
		Prefs.set("FNTD.linkRange", linkRange);
		Prefs.set("FNTD.maxDisplacement", maxDisplacement);
		Prefs.set("FNTD.linkerRadius", radius);
		Prefs.set("FNTD.lSpace", lSpace);
		Prefs.set("FNTD.l_i", l_i);
		Prefs.set("FNTD.l_v", l_v);
		Prefs.set("FNTD.l_a", l_a);
		Prefs.set("FNTD.maxAngle", maxAngle);
		Prefs.set("FNTD.angleHistory", angleHistory);
		Prefs.set("FNTD.relink", relink);
		Prefs.set("FNTD.relink_cost_factor", relink_cost_factor);
		Prefs.set("FNTD.relink_distance", relink_distance);
		// The set calls only fill the in-memory table; this writes it to the preferences file.
		Prefs.savePreferences();
	}

	/**
	 * read in from prev analysis XML output
	 * @param optionXML
	 */
	public LinkerOptions(ReadXML optionXML) {
		// The current defaults are passed as the fallback to every lookup, and the attribute names
		// match those toXML writes.
		this();
		this.linkRange = optionXML.getValue("Linker", "LinkRange", this.linkRange);
		this.maxDisplacement = optionXML.getValue("Linker", "MaxDisplacement", this.maxDisplacement);
		this.radius = optionXML.getValue("Linker", "Radius", this.radius);
		this.lSpace = optionXML.getValue("Linker", "WeightDistance", this.lSpace);
		this.l_i = optionXML.getValue("Linker", "WeightIntensity", this.l_i);
		this.l_v = optionXML.getValue("Linker", "WeightVelocity", this.l_v);
		this.l_a = optionXML.getValue("Linker", "WeightAngle", this.l_a);
		this.maxAngle = optionXML.getValue("Linker", "MaxAngle", this.maxAngle);
		this.angleHistory = optionXML.getValue("Linker", "AngleHistory", this.angleHistory);
		this.relink = optionXML.getValue("Linker", "Relink", this.relink);
		this.relink_cost_factor = optionXML.getValue("Linker", "RelinkCostFactor", this.relink_cost_factor);
		this.relink_distance = optionXML.getValue("Linker", "RelinkDistance", this.relink_distance);
	}

	/**
	 * generic dialog for modifying above parameters
	 */
	public void getValuesViaDialog() {
		GenericDialog gd = new GenericDialog(this.dialogTitle);
		gd.addNumericField("Link_range (slices)", this.linkRange, 0);
		gd.addNumericField("Max_displacement (px)", this.maxDisplacement, 2);
		gd.addNumericField("Radius (px)", this.radius, 2);
		gd.addMessage("Cost weights");
		gd.addNumericField("Distance_weight", this.lSpace, 3);
		gd.addNumericField("Intensity_weight", this.l_i, 3);
		gd.addNumericField("Velocity_weight", this.l_v, 3);
		gd.addNumericField("Angle_weight", this.l_a, 3);
		gd.addNumericField("Max_angle (deg)", this.maxAngle, 2);
		gd.addNumericField("Angle_history (slices)", this.angleHistory, 0);
		gd.addMessage("Relinking of track fragments");
		gd.addCheckbox("Relink", this.relink);
		gd.addNumericField("Relink_cost_factor", this.relink_cost_factor, 3);
		gd.addNumericField("Relink_distance (px)", this.relink_distance, 2);
		gd.showDialog();
		// On cancel every field keeps the value it had before the dialog.
		if (gd.wasCanceled()) return;

		// The getNext calls must come in the same order as the add calls above; the int casts
		// truncate, so 2.9 becomes 2.
		this.linkRange = (int) gd.getNextNumber();
		this.maxDisplacement = gd.getNextNumber();
		this.radius = gd.getNextNumber();
		this.lSpace = gd.getNextNumber();
		this.l_i = gd.getNextNumber();
		this.l_v = gd.getNextNumber();
		this.l_a = gd.getNextNumber();
		this.maxAngle = gd.getNextNumber();
		this.angleHistory = (int) gd.getNextNumber();
		this.relink = gd.getNextBoolean();
		this.relink_cost_factor = gd.getNextNumber();
		this.relink_distance = gd.getNextNumber();
	}

	/**
	 * XML output of all linker options
	 */
	public Element toXML(Document doc) {
		// The element is only created, not appended, so the caller has to add it to the document;
		// doubles are written as Java prints them, e.g. 10.0.
		Element linkerOps = doc.createElement("Linker");
		linkerOps.setAttribute("LinkRange", String.valueOf(this.linkRange));
		linkerOps.setAttribute("MaxDisplacement", String.valueOf(this.maxDisplacement));
		linkerOps.setAttribute("Radius", String.valueOf(this.radius));
		linkerOps.setAttribute("WeightDistance", String.valueOf(this.lSpace));
		linkerOps.setAttribute("WeightIntensity", String.valueOf(this.l_i));
		linkerOps.setAttribute("WeightVelocity", String.valueOf(this.l_v));
		linkerOps.setAttribute("WeightAngle", String.valueOf(this.l_a));
		linkerOps.setAttribute("MaxAngle", String.valueOf(this.maxAngle));
		linkerOps.setAttribute("AngleHistory", String.valueOf(this.angleHistory));
		linkerOps.setAttribute("Relink", String.valueOf(this.relink));
		linkerOps.setAttribute("RelinkCostFactor", String.valueOf(this.relink_cost_factor));
		linkerOps.setAttribute("RelinkDistance", String.valueOf(this.relink_distance));
		return linkerOps;
	}

}
