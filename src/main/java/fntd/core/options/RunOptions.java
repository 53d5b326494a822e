package fntd.core.options;

public class RunOptions {
	public String dataPath;
	public String metaDataFile;
	public String trackingParFile;

	public RunOptions() { throw new UnsupportedOperationException("issue 3"); }
	public void getValuesViaDialog() { throw new UnsupportedOperationException("issue 3"); }
}
