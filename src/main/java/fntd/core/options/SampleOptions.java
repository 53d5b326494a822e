/*
 * Holds the per-sample settings of an FNTD analysis as public fields and moves them between four
 * stores: ImageJ preferences, a legacy XML layout, the current XML layout and an ImageJ dialog.
 * These settings are the descriptions, device and data type, beam data, voxel size, and the
 * optical and surface parameters. Every constructor except the copy constructor starts from the
 * defaults in setDefaultValues, so any value missing from the chosen source keeps its default. The
 * XML constructor reads the element and attribute names that toXML writes, so the two must change
 * together; the same holds for the preference keys in the preference constructor and toPrefs.
 */
package fntd.core.options;

import fntd.core.io.ReadXML;

import ij.Prefs;
import ij.gui.GenericDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SampleOptions {
	/* description and detector device */
	public String shortDescription;
	public String description;
	public String device;
	/**
	 * Fixed option lists offered by the dialog; the first entry of each list is the default picked
	 * in setDefaultValues. A device or data type read from preferences or XML is not checked
	 * against these lists.
	 */
	final String[] deviceChoices = {"FXR", "LSM", "Other"};
	/* data type */
	public String dataType;
	final String[] dataTypeChoices = {"Regular", "Calibration"};
	/* beam energy */
	public String beamParticle;
	public double beamEnergy_MeVu;
	public double beamLET_Al2O3_keVum;
	/* voxel size */
	public double voxelSize_x_um;
	public double voxelSize_y_um;
	public double voxelSize_z_um;
	/* optical parameters */
	public double opticalParam_n1;
	public double opticalParam_n2;
	public double opticalParam_NumAp;
	/* surface parameters */
	public double surfaceParam_zOffset_um;
	public double surfaceParam_imageOffset_um;
	public double surfaceParam_xzSlopeOffset;
	public double surfaceParam_yzSlopeOffset;
	public boolean surfaceParam_tiltCorrection;
	
	/**
	 * Starts from the built-in defaults; the preference and XML constructors chain here first, so
	 * their sources only override the values they actually contain.
	 */
	public SampleOptions() {
		setDefaultValues();
	}
	
	/**
	 * Fills every field. The choice arrays already hold their entries here because field
	 * initializers run before any constructor body.
	 */
	private void setDefaultValues() {
		/* description and detector device */
		shortDescription = "default_options";
		description = "Default option set for IBCT FNTD analyses, adopt to your needs";
		device = deviceChoices[0];
		/* data type */
		dataType = dataTypeChoices[0];
		/* beam energy */
		beamParticle = "FNTDino";
		beamEnergy_MeVu = 0.;
		beamLET_Al2O3_keVum = 0.;
		/* voxel size */
		voxelSize_x_um = 12.5d / 63.d;
		voxelSize_y_um = 12.5d / 63.d;
		voxelSize_z_um = 5.d;
		/* optical parameters */
		opticalParam_n1 = 1.;
		opticalParam_n2 = 1.77;
		opticalParam_NumAp = .95;
		/* surface parameters */
		surfaceParam_zOffset_um = 0;
		surfaceParam_imageOffset_um = 0;
		surfaceParam_xzSlopeOffset = 0.;
		surfaceParam_yzSlopeOffset = 0.;
		surfaceParam_tiltCorrection = false;
	}
	
	/**
	 * Copies each field one by one and does not run setDefaultValues, so a field not listed here
	 * would keep Java's zero or null. The strings are shared references, which is fine because
	 * String is immutable.
	 */
	public SampleOptions(SampleOptions org) {
		this.description = org.description;
		this.shortDescription = org.shortDescription;
		this.device = org.device;
		this.dataType = org.dataType;
		this.beamParticle = org.beamParticle;
		this.beamEnergy_MeVu = org.beamEnergy_MeVu;
		this.beamLET_Al2O3_keVum = org.beamLET_Al2O3_keVum;
		this.voxelSize_x_um = org.voxelSize_x_um;
		this.voxelSize_y_um = org.voxelSize_y_um;
		this.voxelSize_z_um = org.voxelSize_z_um;
		this.opticalParam_n1 = org.opticalParam_n1;
		this.opticalParam_n2 = org.opticalParam_n2;
		this.opticalParam_NumAp = org.opticalParam_NumAp;
		this.surfaceParam_zOffset_um = org.surfaceParam_zOffset_um;
		this.surfaceParam_imageOffset_um = org.surfaceParam_imageOffset_um;
		this.surfaceParam_xzSlopeOffset = org.surfaceParam_xzSlopeOffset;
		this.surfaceParam_yzSlopeOffset = org.surfaceParam_yzSlopeOffset;
		this.surfaceParam_tiltCorrection = org.surfaceParam_tiltCorrection;
	}
	
	/**
	 * With fromPrefs false this is just the default set. Otherwise each field is looked up in the
	 * ImageJ preferences, with its current default as the fallback, so a key that was never saved
	 * leaves the default in place.
	 */
	public SampleOptions(boolean fromPrefs) {
		this();
		if (fromPrefs) {
			// ImageJ's Prefs.set stores keys behind a leading dot, so a key written by toPrefs as
			// FNTD.x is read back here as .FNTD.x.
			description = Prefs.getString(".FNTD.description", description);
			shortDescription = Prefs.getString(".FNTD.shortDescription", shortDescription);
			device = Prefs.getString(".FNTD.device", device);
			dataType = Prefs.getString(".FNTD.dataType", dataType);
			beamParticle = Prefs.getString(".FNTD.beamParticle", beamParticle);
			beamEnergy_MeVu = Prefs.getDouble(".FNTD.beamEnergy_MeVu", beamEnergy_MeVu);
			beamLET_Al2O3_keVum = Prefs.getDouble(".FNTD.beamLET_Al2O3_keVum", beamLET_Al2O3_keVum);
			voxelSize_x_um = Prefs.getDouble(".FNTD.voxelSize_x_um", voxelSize_x_um);
			voxelSize_y_um = Prefs.getDouble(".FNTD.voxelSize_y_um", voxelSize_y_um);
			voxelSize_z_um = Prefs.getDouble(".FNTD.voxelSize_z_um", voxelSize_z_um);
			opticalParam_n1 = Prefs.getDouble(".FNTD.opticalParam_n1", opticalParam_n1);
			opticalParam_n2 = Prefs.getDouble(".FNTD.opticalParam_n2", opticalParam_n2);
			opticalParam_NumAp = Prefs.getDouble(".FNTD.opticalParam_NumAp", opticalParam_NumAp);
			surfaceParam_zOffset_um = Prefs.getDouble(".FNTD.surfaceParam_zOffset_um", surfaceParam_zOffset_um);
			surfaceParam_imageOffset_um = Prefs.getDouble(".FNTD.surfaceParam_imageOffset_um", surfaceParam_imageOffset_um);
			// Both slope offsets use keys ending in _um although the fields carry no unit suffix.
			// toPrefs writes the same keys, and the two sides must stay in step or the saved
			// values are ignored.
			surfaceParam_xzSlopeOffset = Prefs.getDouble(".FNTD.surfaceParam_xzSlopeOffset_um", surfaceParam_xzSlopeOffset);
			surfaceParam_yzSlopeOffset = Prefs.getDouble(".FNTD.surfaceParam_yzSlopeOffset_um", surfaceParam_yzSlopeOffset);
			surfaceParam_tiltCorrection = Prefs.getBoolean(".FNTD.surfaceParam_tiltCorrection", surfaceParam_tiltCorrection);
		}
	}
	
	/**
	 * Writes every field into ImageJ's preference table, then calls savePreferences so the values
	 * reach the preferences file at once. TrackerOptions uses the same FNTD prefix, so key names
	 * must stay distinct across both classes.
	 */
	public void toPrefs() {
		Prefs.set("FNTD.description", description);
		Prefs.set("FNTD.shortDescription", shortDescription);
		Prefs.set("FNTD.device", device);
		Prefs.set("FNTD.dataType", dataType);
		Prefs.set("FNTD.beamParticle", beamParticle);
		Prefs.set("FNTD.beamEnergy_MeVu", beamEnergy_MeVu);
		Prefs.set("FNTD.beamLET_Al2O3_keVum", beamLET_Al2O3_keVum);
		Prefs.set("FNTD.voxelSize_x_um", voxelSize_x_um);
		Prefs.set("FNTD.voxelSize_y_um", voxelSize_y_um);
		Prefs.set("FNTD.voxelSize_z_um", voxelSize_z_um);
		Prefs.set("FNTD.opticalParam_n1", opticalParam_n1);
		Prefs.set("FNTD.opticalParam_n2", opticalParam_n2);
		Prefs.set("FNTD.opticalParam_NumAp", opticalParam_NumAp);
		Prefs.set("FNTD.surfaceParam_zOffset_um", surfaceParam_zOffset_um);
		Prefs.set("FNTD.surfaceParam_imageOffset_um", surfaceParam_imageOffset_um);
		Prefs.set("FNTD.surfaceParam_xzSlopeOffset_um", surfaceParam_xzSlopeOffset);
		Prefs.set("FNTD.surfaceParam_yzSlopeOffset_um", surfaceParam_yzSlopeOffset);
		Prefs.set("FNTD.surfaceParam_tiltCorrection", surfaceParam_tiltCorrection);
		
		Prefs.savePreferences();
	}
	
	/**
	 * Read in options from XML output of old R-version
	 * @param optionXML
	 */
	public void readOldRstyleXML(ReadXML optionXML) {
		// Each lookup passes the current value as its fallback, so fields missing from the file
		// stay as they were. This layout has no beam particle, energy or LET, so those three
		// fields are not touched here.
		this.description = optionXML.getValue("FNTD.Processing.Options", "description", this.description);
		this.shortDescription = optionXML.getValue("FNTD.Processing.Options", "short.description", this.shortDescription);
		// In the legacy layout, device and data type sit under samples rather than beside the
		// descriptions.
		this.device = optionXML.getValue("samples", "device", this.device);
		this.dataType = optionXML.getValue("samples", "data.type", this.dataType);
		this.voxelSize_x_um = optionXML.getValue("voxel.size", "x.um", this.voxelSize_x_um);
		this.voxelSize_y_um = optionXML.getValue("voxel.size", "y.um", this.voxelSize_y_um);
		this.voxelSize_z_um = optionXML.getValue("voxel.size", "z.um", this.voxelSize_z_um);
		this.opticalParam_n1 = optionXML.getValue("optical.param", "n1", this.opticalParam_n1);
		this.opticalParam_n2 = optionXML.getValue("optical.param", "n2", this.opticalParam_n2);
		this.opticalParam_NumAp = optionXML.getValue("optical.param", "NumAp", this.opticalParam_NumAp);
		this.surfaceParam_zOffset_um = optionXML.getValue("surface.param", "z.offset.um", this.surfaceParam_zOffset_um);
		this.surfaceParam_imageOffset_um = optionXML.getValue("surface.param", "image.offset.um", this.surfaceParam_imageOffset_um);
		this.surfaceParam_xzSlopeOffset = optionXML.getValue("surface.param", "xz.slope.offset", this.surfaceParam_xzSlopeOffset);
		this.surfaceParam_yzSlopeOffset = optionXML.getValue("surface.param", "yz.slope.offset", this.surfaceParam_yzSlopeOffset);
		this.surfaceParam_tiltCorrection = optionXML.getValue("surface.param", "tilt.correction", this.surfaceParam_tiltCorrection);
	}
	
	/**
	 * Read in options from XML output
	 * @param optionXML
	 */
	public SampleOptions(ReadXML optionXML) {
		this();
		// Element and attribute names mirror those written by toXML, so a file produced by toXML
		// restores the same settings, and each missing entry keeps the default from this().
		this.shortDescription = optionXML.getValue("Sample", "ShortDescription", this.shortDescription);
		this.description = optionXML.getValue("Sample", "description", this.description);
		this.beamEnergy_MeVu = optionXML.getValue("Sample", "BeamEnergy_MeVu", this.beamEnergy_MeVu);
		this.beamParticle = optionXML.getValue("Sample", "BeamParticle", this.beamParticle);
		this.beamLET_Al2O3_keVum = optionXML.getValue("Sample", "beamLET_Al2O3_keVum", this.beamLET_Al2O3_keVum);
		this.dataType = optionXML.getValue("Data", "Type", this.dataType);
		this.device = optionXML.getValue("Data", "Device", this.device);
		this.voxelSize_x_um = optionXML.getValue("VoxelSize", "x.um", this.voxelSize_x_um);
		this.voxelSize_y_um = optionXML.getValue("VoxelSize", "y.um", this.voxelSize_y_um);
		this.voxelSize_z_um = optionXML.getValue("VoxelSize", "z.um", this.voxelSize_z_um);
		this.opticalParam_n1 = optionXML.getValue("OpticalParameters", "n1", this.opticalParam_n1);
		this.opticalParam_n2 = optionXML.getValue("OpticalParameters", "n2", this.opticalParam_n2);
		this.opticalParam_NumAp = optionXML.getValue("OpticalParameters", "NumAp", this.opticalParam_NumAp);
		this.surfaceParam_zOffset_um = optionXML.getValue("SurfaceParameters", "zOffset.um", this.surfaceParam_zOffset_um);
		this.surfaceParam_imageOffset_um = optionXML.getValue("SurfaceParameters", "ImageOffset.um", this.surfaceParam_imageOffset_um);
		this.surfaceParam_xzSlopeOffset = optionXML.getValue("SurfaceParameters", "xzSlopeOffset", this.surfaceParam_xzSlopeOffset);
		this.surfaceParam_yzSlopeOffset = optionXML.getValue("SurfaceParameters", "yzSlopeOffset", this.surfaceParam_yzSlopeOffset);
		this.surfaceParam_tiltCorrection = optionXML.getValue("SurfaceParameters", "tiltCorrection", this.surfaceParam_tiltCorrection);
	}
	
	/**
	 * XML output of all sample options
	 */
	public Element toXML(Document doc) {
		// Builds a Sample element created by doc but does not attach it; the caller must append
		// the returned element. Numbers go through String.valueOf, for example 5.0 for the default
		// voxel z, and Double's string form round-trips to the same double.
		Element sampleOps = doc.createElement("Sample");
		sampleOps.setAttribute("ShortDescription", this.shortDescription);
		sampleOps.setAttribute("description", this.description);
		sampleOps.setAttribute("BeamEnergy_MeVu", String.valueOf(this.beamEnergy_MeVu));
		sampleOps.setAttribute("BeamParticle", this.beamParticle);
		sampleOps.setAttribute("beamLET_Al2O3_keVum", String.valueOf(this.beamLET_Al2O3_keVum));
		/* data parameters */
		Element daPar = doc.createElement("Data");
		daPar.setAttribute("Type", this.dataType);
		daPar.setAttribute("Device", this.device);
		sampleOps.appendChild(daPar);
		/* voxel size */
		Element voPar = doc.createElement("VoxelSize");
		voPar.setAttribute("x.um", String.valueOf(this.voxelSize_x_um));
		voPar.setAttribute("y.um", String.valueOf(this.voxelSize_y_um));
		voPar.setAttribute("z.um", String.valueOf(this.voxelSize_z_um));
		sampleOps.appendChild(voPar);
		/* optical parameters */
		Element opPar = doc.createElement("OpticalParameters");
		opPar.setAttribute("n1", String.valueOf(this.opticalParam_n1));
		opPar.setAttribute("n2", String.valueOf(this.opticalParam_n2));
		opPar.setAttribute("NumAp", String.valueOf(this.opticalParam_NumAp));
		sampleOps.appendChild(opPar);
		/* surface parameters */
		Element suPar = doc.createElement("SurfaceParameters");
		suPar.setAttribute("zOffset.um", String.valueOf(this.surfaceParam_zOffset_um));
		suPar.setAttribute("ImageOffset.um", String.valueOf(this.surfaceParam_imageOffset_um));
		suPar.setAttribute("xzSlopeOffset", String.valueOf(this.surfaceParam_xzSlopeOffset));
		suPar.setAttribute("yzSlopeOffset", String.valueOf(this.surfaceParam_yzSlopeOffset));
		// The flag is written as the text true or false.
		suPar.setAttribute("tiltCorrection", String.valueOf(this.surfaceParam_tiltCorrection));
		sampleOps.appendChild(suPar);
		
		return sampleOps;
	}
	
	/**
	 * Lets the user edit only the descriptions, device, data type and voxel size; the beam,
	 * optical and surface fields are left as they are. Cancel returns before any field is
	 * assigned, so a cancelled dialog changes nothing.
	 */
	public void getValuesViaDialog() {
		GenericDialog gd = new GenericDialog("Sample Options"); 
		gd.addStringField("Sample description", description, 0);
		gd.addStringField("Short description", shortDescription, 0);
		gd.addChoice("Device", deviceChoices, device);
		gd.addChoice("Data type", dataTypeChoices, dataType);
		/* voxel size */
		gd.addMessage("Voxel size");
		// Values are shown with five decimals and read back from that text, so confirming the
		// dialog turns the default 12.5 / 63 into 0.19841.
		gd.addNumericField("x / um", this.voxelSize_x_um, 5);
		gd.addNumericField("y / um", this.voxelSize_y_um, 5);
		gd.addNumericField("z / um", this.voxelSize_z_um, 5);
		gd.showDialog(); if (gd.wasCanceled()) return;
		// Each getNext call returns the next field of its kind in the order the fields were added,
		// so reordering the add calls above requires reordering these reads.
		this.description = gd.getNextString();
		this.shortDescription = gd.getNextString();
		this.device = gd.getNextChoice();
		this.dataType = gd.getNextChoice();
		this.voxelSize_x_um = gd.getNextNumber();
		this.voxelSize_y_um = gd.getNextNumber();
		this.voxelSize_z_um = gd.getNextNumber();
	}
	
}
