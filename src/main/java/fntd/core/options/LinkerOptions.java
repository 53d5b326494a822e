package fntd.core.options;

public class LinkerOptions {
	public int linkRange;
	public double maxDisplacement;
	public double radius;
	public double lSpace;
	public double l_i;
	public double l_v;
	public double l_a;
	public double maxAngle;
	public int angleHistory;
	public boolean relink;
	public double relink_cost_factor;
	public double relink_distance;

	public LinkerOptions() { throw new UnsupportedOperationException("issue 3"); }
	public void getValuesViaDialog() { throw new UnsupportedOperationException("issue 3"); }
}
