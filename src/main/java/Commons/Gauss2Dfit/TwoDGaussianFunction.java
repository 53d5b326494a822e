package Commons.Gauss2Dfit;

import org.apache.commons.math3.analysis.MultivariateMatrixFunction;
import org.apache.commons.math3.analysis.MultivariateVectorFunction;

public class TwoDGaussianFunction {
	public TwoDGaussianFunction(double[] x, double[] y) { throw new UnsupportedOperationException("issue 6"); }
	public MultivariateVectorFunction retMVF() { throw new UnsupportedOperationException("issue 6"); }
	public MultivariateMatrixFunction retMMF() { throw new UnsupportedOperationException("issue 6"); }
}
