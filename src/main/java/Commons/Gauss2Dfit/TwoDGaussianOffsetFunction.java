package Commons.Gauss2Dfit;

import org.apache.commons.math3.analysis.MultivariateMatrixFunction;
import org.apache.commons.math3.analysis.MultivariateVectorFunction;

/*--- Model function of a 2D Gaussian with offset for the least-squares fit (Apache LeastSquareProblem)

  parameters v = [volume, x0, y0, sigmaX, sigmaY, offset]:
  f(x,y) = volume/(2 pi sigmaX sigmaY) * exp( -(x-x0)^2/(2 sigmaX^2) - (y-y0)^2/(2 sigmaY^2) ) + offset
  ---*/
public class TwoDGaussianOffsetFunction {

	TwoDGaussianFunction gauss;

	public TwoDGaussianOffsetFunction(double[] x, double[] y){
		gauss = new TwoDGaussianFunction(x, y);
	}

	/*--- Returns the MultivariateVectorFunction in order for setting the value in LeastSquareBuilder
	 */	public MultivariateVectorFunction retMVF(){

		final MultivariateVectorFunction mvf = gauss.retMVF();
		return new MultivariateVectorFunction(){

			@Override
			public double[] value(double[] v) throws IllegalArgumentException {
				double[] values = mvf.value(v);
				for(int i=0; i<values.length; i++){
					values[i] += v[5];
				}
				return values;
			}
		};
	}

	/*--- Returns the MultivariateMatrixFunction in order for setting the Jacobian in LeastSquareBuilder
	 */	public MultivariateMatrixFunction retMMF(){

		final MultivariateMatrixFunction mmf = gauss.retMMF();
		return new MultivariateMatrixFunction(){

			@Override
			public double[][] value(double[] v) throws IllegalArgumentException {
				double[][] jacobian = mmf.value(v);
				for (int i = 0; i < jacobian.length; i++) {
					jacobian[i][5] = 1;
				}
				return jacobian;
			}
		};
	}
}
