package fntd.core.options;

import fntd.core.io.ReadXML;
import fntd.core.output.FNTDoutput;

import ij.Prefs;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * All options of an FNTD analysis: sample, tracker, linker, processing,
 * correction, batch and calibration options of one sample ID.
 */
public class FNTDoptions {
	public String sampleID = "";
	public SampleOptions sampleOptions;
	public TrackerOptions trackerOptions;
	public LinkerOptions linkerOptions;
	public ProcessingOptions processingOptions;
	public CorrectionOptions correctionOptions;
	public RunOptions runOptions;
	public CalibrationOptions calibrationOptions;

	/**
	 * Default options, or the options last stored in the ImageJ preferences
	 * @param fromPrefs
	 */
	public FNTDoptions(boolean fromPrefs) {
		if (fromPrefs) sampleID = Prefs.getString(".FNTD.sampleID", sampleID);
		sampleOptions = new SampleOptions(fromPrefs);
		trackerOptions = new TrackerOptions(fromPrefs);
		linkerOptions = new LinkerOptions(fromPrefs);
		processingOptions = new ProcessingOptions(fromPrefs);
		correctionOptions = new CorrectionOptions(fromPrefs);
		runOptions = new RunOptions(fromPrefs);
		calibrationOptions = new CalibrationOptions(fromPrefs);
	}

	/** Copy Constructor (deep copy) **/
	public FNTDoptions(FNTDoptions org) {
		sampleID = org.sampleID;
		sampleOptions = new SampleOptions(org.sampleOptions);
		trackerOptions = new TrackerOptions(org.trackerOptions);
		linkerOptions = new LinkerOptions(org.linkerOptions);
		processingOptions = new ProcessingOptions(org.processingOptions);
		correctionOptions = new CorrectionOptions(org.correctionOptions);
		runOptions = new RunOptions(org.runOptions);
		calibrationOptions = new CalibrationOptions(org.calibrationOptions);
	}

	/**
	 * Read options from a file written by saveAsXML
	 * @param xmlFile
	 * @param sampleID sample ID to use; if empty, the one in the file
	 */
	public FNTDoptions(String xmlFile, String sampleID) throws IOException, ParserConfigurationException {
		ReadXML optionXML;
		try {
			optionXML = new ReadXML(xmlFile);
		} catch (SAXException e) {
			throw new IOException("Cannot parse option file " + xmlFile, e);
		}
		this.sampleID = (sampleID == null || sampleID.isEmpty()) ? optionXML.getValue("FNTDoptions", "SampleID", "") : sampleID;
		sampleOptions = new SampleOptions(optionXML);
		trackerOptions = new TrackerOptions(optionXML);
		linkerOptions = new LinkerOptions(optionXML);
		processingOptions = new ProcessingOptions(optionXML);
		correctionOptions = new CorrectionOptions(optionXML);
		runOptions = new RunOptions(optionXML);
		calibrationOptions = new CalibrationOptions(optionXML);
	}

	public void toPrefs() {
		Prefs.set("FNTD.sampleID", sampleID);
		sampleOptions.toPrefs();
		trackerOptions.toPrefs();
		linkerOptions.toPrefs();
		processingOptions.toPrefs();
		correctionOptions.toPrefs();
		runOptions.toPrefs();
		calibrationOptions.toPrefs();
	}

	/**
	 * Save all options to an XML file
	 * @param path
	 */
	public void saveAsXML(String path) throws ParserConfigurationException, TransformerException {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("FNTDoptions");
		root.setAttribute("SampleID", sampleID);
		doc.appendChild(root);
		root.appendChild(sampleOptions.toXML(doc));
		root.appendChild(trackerOptions.toXML(doc));
		root.appendChild(linkerOptions.toXML(doc));
		root.appendChild(processingOptions.toXML(doc));
		root.appendChild(correctionOptions.toXML(doc));
		root.appendChild(runOptions.toXML(doc));
		root.appendChild(calibrationOptions.toXML(doc));

		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(doc), new StreamResult(new File(path)));
	}

	/**
	 * Read sample and calibration options from the XML output of the old R-version
	 * @param path
	 */
	public void readOldRstyleXML(String path) {
		try {
			ReadXML optionXML = new ReadXML(path);
			sampleOptions.readOldRstyleXML(optionXML);
			calibrationOptions.readOldRstyleXML(optionXML);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			FNTDoutput.warning("Error while reading R-package xml-file " + path + ": " + e.getMessage());
		}
	}

	public void selectID(String xlsPath) throws IOException, InvalidFormatException { throw new UnsupportedOperationException("issue 3"); }
	public void readMetaDataXLS(String path, String id) throws IOException, InvalidFormatException { throw new UnsupportedOperationException("issue 3"); }
	public void readTrackingXLS(String path, String id) throws IOException, InvalidFormatException { throw new UnsupportedOperationException("issue 3"); }
}
