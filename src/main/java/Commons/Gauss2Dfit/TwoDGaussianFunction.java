package Commons.Gauss2Dfit;

import fntd.core.output.FNTDoutput;

import org.apache.commons.math3.analysis.MultivariateMatrixFunction;
import org.apache.commons.math3.analysis.MultivariateVectorFunction;

/*--- Model function of a 2D Gaussian without offset for the least-squares fit (Apache LeastSquareProblem)

  parameters v = [volume, x0, y0, sigmaX, sigmaY, offset], the offset has no effect here:
  f(x,y) = volume/(2 pi sigmaX sigmaY) * exp( -(x-x0)^2/(2 sigmaX^2) - (y-y0)^2/(2 sigmaY^2) )
  ---*/
public class TwoDGaussianFunction {

	double x[];
	double y[];

	public TwoDGaussianFunction(double[] x, double[] y){

		this.x = x;
		this.y = y;

		if (x.length!=y.length) {
			FNTDoutput.error("Different array sizes for x and y --> will fail!");
		}
	}

	/*--- Returns the MultivariateVectorFunction in order for setting the value in LeastSquareBuilder
	 */	public MultivariateVectorFunction retMVF(){

		return new MultivariateVectorFunction(){

			// Model values for all data points
			@Override
			public double[] value(double[] v) throws IllegalArgumentException {
				double[] values = new double[x.length];
				for(int i=0; i<x.length; i++){
					values[i] = v[0] * gauss(x[i], y[i], v);
				}
				return values;
			}
		};
	}

	/*--- Returns the MultivariateMatrixFunction in order for setting the Jacobian in LeastSquareBuilder
	 */	public MultivariateMatrixFunction retMMF(){

		return new MultivariateMatrixFunction(){

			@Override
			public double[][] value(double[] v) throws IllegalArgumentException {
				double[][] jacobian = new double[x.length][6];
				for (int i = 0; i < x.length; i++) {
					double g = gauss(x[i], y[i], v);
					double dx = x[i] - v[1];
					double dy = y[i] - v[2];
					double sx2 = v[3] * v[3];
					double sy2 = v[4] * v[4];
					jacobian[i][0] = g;
					jacobian[i][1] = v[0] * g * dx / sx2;
					jacobian[i][2] = v[0] * g * dy / sy2;
					jacobian[i][3] = v[0] * g * (dx * dx / sx2 - 1) / v[3];
					jacobian[i][4] = v[0] * g * (dy * dy / sy2 - 1) / v[4];
					jacobian[i][5] = 0;
				}
				return jacobian;
			}
		};
	}

	/*--- normalised Gaussian (volume 1) at (x, y) for the parameters v
	 */
	static double gauss(double x, double y, double[] v){
		double dx = x - v[1];
		double dy = y - v[2];
		return Math.exp(-dx * dx / (2 * v[3] * v[3]) - dy * dy / (2 * v[4] * v[4])) / (2 * Math.PI * v[3] * v[4]);
	}
}
