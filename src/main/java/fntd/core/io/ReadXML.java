package fntd.core.io;

public class ReadXML {
	public ReadXML(String path) { throw new UnsupportedOperationException("issue 3"); }
	public String getValue(String element, String attribute, String defaultValue) { throw new UnsupportedOperationException("issue 3"); }
	public int getValue(String element, String attribute, int defaultValue) { throw new UnsupportedOperationException("issue 3"); }
	public double getValue(String element, String attribute, double defaultValue) { throw new UnsupportedOperationException("issue 3"); }
	public boolean getValue(String element, String attribute, boolean defaultValue) { throw new UnsupportedOperationException("issue 3"); }
	public double[] getArrayValue(String element, String prefix, double[] defaultValue) { throw new UnsupportedOperationException("issue 3"); }
}
