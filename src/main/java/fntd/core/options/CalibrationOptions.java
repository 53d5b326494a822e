/*
 * Holds calibration settings (a function name, a coefficient array and two scale factors) and
 * moves them between ImageJ preferences, a newer XML layout and an older XML layout. The defaults
 * are three coefficients 1, 1 and 0, with both factors at 1.0. The preference and new-XML
 * constructors start from these defaults and keep any value the source lacks.
 */
package fntd.core.options;

import fntd.core.io.ReadXML;

import ij.Prefs;

import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CalibrationOptions {

	public String function = "empirical.log";

	public double[] coefficients = {1,1,0};

	public double LETfactor=1.0;
	public double sensitivityFactor=1.0;	
	
	public CalibrationOptions() {
	}
	
	/** Copy Constructor **/
	public CalibrationOptions(CalibrationOptions org) {
		this.function=org.function;
		// Copies the array so the new object and the source never share coefficient storage.
		this.coefficients=Arrays.copyOf(org.coefficients, org.coefficients.length);
		this.LETfactor=org.LETfactor;
		this.sensitivityFactor=org.sensitivityFactor;
	}
	
	public CalibrationOptions(boolean fromPrefs) {
		this();
		if (fromPrefs) {
			// Keys are read with a leading dot because ImageJ's Prefs.set, used in toPrefs, adds
			// that prefix when storing.
			function = Prefs.getString(".FNTD.calibrationFunction", function);
			
			LETfactor=Prefs.getDouble(".FNTD.LETCaliberationScale", LETfactor);
			sensitivityFactor=Prefs.getDouble(".FNTD.CaliberationSensitivityScale", sensitivityFactor);
			
			// Keys are numbered from 1, and only as many are read as the default array holds, i.e.
			// three.
			for (int i=0;i<coefficients.length;i++) coefficients[i]=Prefs.getDouble(".FNTD.calibrationCoef"+(i+1), coefficients[i]);
			
		}
	}
	
	public void toPrefs() {
		Prefs.set("FNTD.calibrationFunction", function);
		Prefs.set("FNTD.LETCaliberationScale", LETfactor);
		Prefs.set("FNTD.CaliberationSensitivityScale", sensitivityFactor);
		for (int i=0;i<coefficients.length;i++) Prefs.set("FNTD.calibrationCoef"+(i+1), coefficients[i]);
		Prefs.savePreferences();
	}
	
	public void readOldRstyleXML(ReadXML optionXML) {
		function = optionXML.getValue("analyzing", "calibration.function", function);
		// The old layout always yields three coefficients a, b and c, and a missing one becomes
		// 0.0 rather than its default. The two factors are left as they were.
		coefficients = new double[3];
		coefficients[0]=optionXML.getValue("calibration.coefs", "a", 0.0);
		coefficients[1]=optionXML.getValue("calibration.coefs", "b", 0.0);
		coefficients[2]=optionXML.getValue("calibration.coefs", "c", 0.0);
	}
	
	public CalibrationOptions(ReadXML optionXML) {
		this();
		function = optionXML.getValue("Calibration", "Function", function);
		LETfactor=optionXML.getValue("Calibration", "LETFactor", LETfactor);
		sensitivityFactor=optionXML.getValue("Calibration", "SensitivityFactor", sensitivityFactor);
		coefficients = optionXML.getArrayValue("Coefficients", "Coef", coefficients);
	}

	/**
	 * The element is created but not attached, so the caller must append it to the document.
	 */
	public Element toXML(Document doc) {
		Element calOps = doc.createElement( "Calibration" );
		calOps.setAttribute("Function", function);
		calOps.setAttribute("LETFactor",String.valueOf(this.LETfactor));
		calOps.setAttribute("SensitivityFactor",String.valueOf(this.sensitivityFactor));
		Element coefs = doc.createElement( "Coefficients" );
		// E.g. {1,1,0} gives Coef1="1.0", Coef2="1.0" and Coef3="0.0" on the child element.
		for (int i=0;i<coefficients.length;i++) coefs.setAttribute("Coef"+(i+1), String.valueOf(coefficients[i]));
		calOps.appendChild(coefs);
		return calOps;
	}
	
}
