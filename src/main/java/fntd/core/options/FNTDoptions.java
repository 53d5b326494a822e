package fntd.core.options;

import fntd.core.io.ReadXML;
import fntd.core.output.FNTDoutput;

import ij.Prefs;
import ij.gui.GenericDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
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

	/**
	 * Lets the user choose the sample ID among those in the first column of the meta-data sheet
	 * @param xlsPath .xls or .xlsx file, first sheet, first row holds the column names
	 */
	public void selectID(String xlsPath) throws IOException, InvalidFormatException {
		ArrayList<String> ids = new ArrayList<String>();
		try (Workbook wb = WorkbookFactory.create(new File(xlsPath), null, true)) {
			Sheet sheet = wb.getSheetAt(0);
			for (Row row : sheet) {
				if (row.getRowNum() == sheet.getFirstRowNum()) continue;
				String id = getString(row.getCell(0), "");
				if (!id.isEmpty()) ids.add(id);
			}
		}
		GenericDialog gd = new GenericDialog("Select sample ID");
		gd.addChoice("Sample ID", ids.toArray(new String[0]), sampleID);
		gd.showDialog();
		if (gd.wasCanceled()) return;
		sampleID = gd.getNextChoice();
	}

	/**
	 * Reads the sample options in the row of the given ID (first column) of a meta-data sheet.
	 * The first row names the columns; a column that is missing keeps the current value.
	 * @param path .xls or .xlsx file, first sheet
	 * @param id
	 */
	public void readMetaDataXLS(String path, String id) throws IOException, InvalidFormatException {
		try (Workbook wb = WorkbookFactory.create(new File(path), null, true)) {
			Sheet sheet = wb.getSheetAt(0);
			Row row = findRow(sheet, id);
			if (row == null) {
				FNTDoutput.warning("Sample ID " + id + " not found in " + path);
				return;
			}
			HashMap<String, Cell> cells = new HashMap<String, Cell>();
			for (Cell name : sheet.getRow(sheet.getFirstRowNum())) cells.put(getString(name, ""), row.getCell(name.getColumnIndex()));
			SampleOptions so = sampleOptions;
			so.shortDescription = getString(cells.get("short.description"), so.shortDescription);
			so.description = getString(cells.get("description"), so.description);
			so.device = getString(cells.get("device"), so.device);
			so.dataType = getString(cells.get("data.type"), so.dataType);
			so.beamParticle = getString(cells.get("beam.particle"), so.beamParticle);
			so.beamEnergy_MeVu = getNumber(cells.get("beam.energy.MeV.u"), so.beamEnergy_MeVu);
			so.beamLET_Al2O3_keVum = getNumber(cells.get("beam.LET.Al2O3.keV.um"), so.beamLET_Al2O3_keVum);
			so.voxelSize_x_um = getNumber(cells.get("x.um"), so.voxelSize_x_um);
			so.voxelSize_y_um = getNumber(cells.get("y.um"), so.voxelSize_y_um);
			so.voxelSize_z_um = getNumber(cells.get("z.um"), so.voxelSize_z_um);
			so.opticalParam_n1 = getNumber(cells.get("n1"), so.opticalParam_n1);
			so.opticalParam_n2 = getNumber(cells.get("n2"), so.opticalParam_n2);
			so.opticalParam_NumAp = getNumber(cells.get("NumAp"), so.opticalParam_NumAp);
			so.surfaceParam_zOffset_um = getNumber(cells.get("z.offset.um"), so.surfaceParam_zOffset_um);
			so.surfaceParam_imageOffset_um = getNumber(cells.get("image.offset.um"), so.surfaceParam_imageOffset_um);
			so.surfaceParam_xzSlopeOffset = getNumber(cells.get("xz.slope.offset"), so.surfaceParam_xzSlopeOffset);
			so.surfaceParam_yzSlopeOffset = getNumber(cells.get("yz.slope.offset"), so.surfaceParam_yzSlopeOffset);
			so.surfaceParam_tiltCorrection = getBoolean(cells.get("tilt.correction"), so.surfaceParam_tiltCorrection);
		}
	}

	/**
	 * Reads tracker, linker and processing options in the row of the given ID (first column)
	 * of a tracking-parameter sheet. The columns are those of the line that
	 * "Copy tracking options to clipboard" builds, in that order.
	 * @param path .xls or .xlsx file, first sheet
	 * @param id
	 */
	public void readTrackingXLS(String path, String id) throws IOException, InvalidFormatException {
		try (Workbook wb = WorkbookFactory.create(new File(path), null, true)) {
			Row row = findRow(wb.getSheetAt(0), id);
			if (row == null) {
				FNTDoutput.warning("Sample ID " + id + " not found in " + path);
				return;
			}
			int col = 1;
			TrackerOptions to = trackerOptions;
			to.rad = (int) getNumber(row.getCell(col++), to.rad);
			to.cut = getNumber(row.getCell(col++), to.cut);
			to.threshold = getNumber(row.getCell(col++), to.threshold);
			to.absoluteThreshold = getBoolean(row.getCell(col++), to.absoluteThreshold);
			LinkerOptions lo = linkerOptions;
			lo.linkRange = (int) getNumber(row.getCell(col++), lo.linkRange);
			lo.maxDisplacement = getNumber(row.getCell(col++), lo.maxDisplacement);
			lo.radius = getNumber(row.getCell(col++), lo.radius);
			lo.lSpace = getNumber(row.getCell(col++), lo.lSpace);
			lo.l_i = getNumber(row.getCell(col++), lo.l_i);
			lo.l_v = getNumber(row.getCell(col++), lo.l_v);
			lo.l_a = getNumber(row.getCell(col++), lo.l_a);
			lo.maxAngle = getNumber(row.getCell(col++), lo.maxAngle);
			lo.angleHistory = (int) getNumber(row.getCell(col++), lo.angleHistory);
			lo.relink = getBoolean(row.getCell(col++), lo.relink);
			lo.relink_cost_factor = getNumber(row.getCell(col++), lo.relink_cost_factor);
			lo.relink_distance = getNumber(row.getCell(col++), lo.relink_distance);
			ProcessingOptions po = processingOptions;
			po.evaluationRadius = getNumber(row.getCell(col++), po.evaluationRadius);
			po.criticalDistance = getNumber(row.getCell(col++), po.criticalDistance);
			po.minNoTrackspots = (int) getNumber(row.getCell(col++), po.minNoTrackspots);
			po.minNoSlices = (int) getNumber(row.getCell(col++), po.minNoSlices);
		}
	}

	/**
	 * @return the first row whose first cell holds the given ID, null if there is none
	 */
	private static Row findRow(Sheet sheet, String id) {
		for (Row row : sheet) {
			if (id.equals(getString(row.getCell(0), ""))) return row;
		}
		return null;
	}

	/**
	 * @return the cell's text as shown in the sheet, the given value for a missing or blank cell
	 */
	private static String getString(Cell cell, String value) {
		String text = (cell == null) ? "" : new DataFormatter().formatCellValue(cell).trim();
		return text.isEmpty() ? value : text;
	}

	private static double getNumber(Cell cell, double value) {
		if (cell != null && cell.getCellType() == CellType.NUMERIC) return cell.getNumericCellValue();
		String text = getString(cell, null);
		return (text == null) ? value : Double.parseDouble(text);
	}

	private static boolean getBoolean(Cell cell, boolean value) {
		if (cell != null && cell.getCellType() == CellType.BOOLEAN) return cell.getBooleanCellValue();
		String text = getString(cell, null);
		return (text == null) ? value : Boolean.parseBoolean(text);
	}
}
