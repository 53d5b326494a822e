package fntd.core.options;

public class CorrectionOptions {
	public String[] correctionsBackground;
	public String correctionBackground;
	public int backgroundWindowSize;
	public String[] correctionsSpherAbb;
	public String correctionSpherAbb;
	public int referenceSlice;
	public boolean correctSaturation;
	public boolean useAdjustedCountRate;
	public boolean correctAngularDependency;
	public boolean correctSensitivityFluctuation;
	public boolean correctFOVnonUniformity;

	public CorrectionOptions() { throw new UnsupportedOperationException("issue 3"); }
	public void toPrefs() { throw new UnsupportedOperationException("issue 3"); }
	public void getValuesViaDialog() { throw new UnsupportedOperationException("issue 3"); }
}
