package fntd.core.options;

public class ProcessingOptions {
	public boolean removeFirstSlice;
	public int minNoTrackspots;
	public int minNoSlices;
	public double evaluationRadius;
	public double criticalDistance;
	public String amplitudeMethod;
	public String[] amplitudeMethods;
	public String widthMethod;

	public ProcessingOptions() { throw new UnsupportedOperationException("issue 3"); }
	public void getValuesViaDialog() { throw new UnsupportedOperationException("issue 3"); }
}
