package fntd.core.options;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

public class FNTDoptions {
	public String sampleID;
	public SampleOptions sampleOptions;
	public TrackerOptions trackerOptions;
	public LinkerOptions linkerOptions;
	public ProcessingOptions processingOptions;
	public CorrectionOptions correctionOptions;
	public RunOptions runOptions;
	public CalibrationOptions calibrationOptions;

	public FNTDoptions(boolean fromPrefs) { throw new UnsupportedOperationException("issue 3"); }
	public FNTDoptions(FNTDoptions org) { throw new UnsupportedOperationException("issue 3"); }
	public FNTDoptions(String xmlFile, String sampleID) throws IOException, ParserConfigurationException { throw new UnsupportedOperationException("issue 3"); }
	public void toPrefs() { throw new UnsupportedOperationException("issue 3"); }
	public void saveAsXML(String path) throws ParserConfigurationException, TransformerException { throw new UnsupportedOperationException("issue 3"); }
	public void readOldRstyleXML(String path) { throw new UnsupportedOperationException("issue 3"); }
	public void selectID(String xlsPath) throws IOException, InvalidFormatException { throw new UnsupportedOperationException("issue 3"); }
	public void readMetaDataXLS(String path, String id) throws IOException, InvalidFormatException { throw new UnsupportedOperationException("issue 3"); }
	public void readTrackingXLS(String path, String id) throws IOException, InvalidFormatException { throw new UnsupportedOperationException("issue 3"); }
}
