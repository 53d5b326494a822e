package fntd.core.io;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads attribute values from an XML options file.
 * A value is the attribute of the first element with the given tag name;
 * where element or attribute is missing, the given default is returned.
 */
public class ReadXML {

	Document doc;

	public ReadXML(String path) throws ParserConfigurationException, SAXException, IOException {
		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
		doc.getDocumentElement().normalize();
	}

	/**
	 * @return the first element with the given tag name, null if there is none
	 */
	private Element getElement(String element) {
		NodeList nodes = doc.getElementsByTagName(element);
		if (nodes.getLength() == 0) return null;
		return (Element) nodes.item(0);
	}

	public String getValue(String element, String attribute, String defaultValue) {
		Element el = getElement(element);
		if (el == null || !el.hasAttribute(attribute)) return defaultValue;
		return el.getAttribute(attribute);
	}

	public int getValue(String element, String attribute, int defaultValue) {
		String value = getValue(element, attribute, (String) null);
		return (value == null) ? defaultValue : Integer.parseInt(value.trim());
	}

	public double getValue(String element, String attribute, double defaultValue) {
		String value = getValue(element, attribute, (String) null);
		return (value == null) ? defaultValue : Double.parseDouble(value.trim());
	}

	public boolean getValue(String element, String attribute, boolean defaultValue) {
		String value = getValue(element, attribute, (String) null);
		return (value == null) ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	/**
	 * @return the attributes prefix1, prefix2, ... of the first element with the given tag name
	 */
	public double[] getArrayValue(String element, String prefix, double[] defaultValue) {
		ArrayList<Double> values = new ArrayList<Double>();
		String value;
		while ((value = getValue(element, prefix + (values.size() + 1), (String) null)) != null) {
			values.add(Double.parseDouble(value.trim()));
		}
		if (values.isEmpty()) return defaultValue;
		double[] result = new double[values.size()];
		for (int i = 0; i < result.length; i++) result[i] = values.get(i);
		return result;
	}
}
