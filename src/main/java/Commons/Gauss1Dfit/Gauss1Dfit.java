package Commons.Gauss1Dfit;

import ij.measure.CurveFitter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fits y = a exp(b r^2) against squared distances from a given centre, so both sigmas come out
 * equal and the fitted centre is not a parameter.
 */
public class Gauss1Dfit {
//	Least squares fitting of a 1D Gauss function to 3D point cloud data.
//	(always assuming same sigma for x and y)
//	It fits against squared radii computed from the xy coords and the centre.
//	Uses the function: y = a exp[b (r^2)]

	public double amp=0, vol=0, sigmaX=0, sigmaY=0, rho=0, offset=0, x0=0, y0=0;
	
	CurveFitter curveFitter;
	boolean withOffset;

	/**
	 * To use when centre concerns have been done outside the class.
	 * @param xList
	 * @param yList
	 * @param x0
	 * @param y0
	 * @param valueList
	 * @param withOffset
	 */
	public Gauss1Dfit( ArrayList<Double> xList, 
					   ArrayList<Double> yList, 
					   double x0, 
					   double y0, 
					   ArrayList<Double> valueList, 
					   boolean withOffset ) {
		// All arrays are sized by xList, so yList and valueList need at least as many entries; a
		// null entry throws when unboxed.
		double[] x = new double[xList.size()];
		double[] y = new double[xList.size()];
		double[] value = new double[xList.size()];
		for(int i = 0; i < x.length; i++) {
			x[i] = xList.get(i);
			y[i] = yList.get(i);
			value[i] = valueList.get(i);
		}
		this.withOffset = withOffset;
		setCurveFitter( x, y, x0, y0, value );
	}
	
	/**
	 * To cater for input arrays instead of ArrayLists.
	 * @param x
	 * @param y
	 * @param x0
	 * @param y0
	 * @param value
	 * @param withOffset
	 */
	public Gauss1Dfit( double[] x, 
				double[] y, 
				double x0, 
				double y0, 
				double[] value, 
				boolean withOffset ) {
		
		this.withOffset = withOffset;
		setCurveFitter( x, y, x0, y0, value );
	}

	private void setCurveFitter( double[] x, 
						  double[] y, 
						  double x0, 
						  double y0, 
						  double[] value ) {
		double[] r2 = new double[x.length];
		for(int i = 0; i < x.length; i++) {
			// Squared distance from the centre, e.g. point (3,4) with centre (0,0) gives r2 = 25.
			r2[i] = (x[i]-x0)*(x[i]-x0)+(y[i]-y0)*(y[i]-y0);
		}

		// the first data point is left out of the fit
		curveFitter = new CurveFitter( Arrays.copyOfRange(r2,1,r2.length), Arrays.copyOfRange(value,1,value.length) );
	}	
	
	
	/**
	 * Fits with the initial parameters that ImageJ's CurveFitter estimates from the data.
	 */
	public void doFit() {
		doFit( 0, 0, 0 );
	}

	/**
	 * To cater for custom fitting parameters.
	 * @param ampInit
	 * @param sigmaInit 0 leaves all initial parameters to ImageJ's CurveFitter
	 * @param offsetInit
	 */
	public void doFit( double ampInit, double sigmaInit, double offsetInit ) {
		double[] bestParams = null;

		if(withOffset == true) {
			// ImageJ's exponential fit with offset: y = a exp(-b r^2) + c
			curveFitter.setInitialParameters( sigmaInit == 0 ? null : new double[]{
					ampInit, 
					1/(2*sigmaInit*sigmaInit), 
					offsetInit });
			// In this model the exponent is -b r^2, so the start value for b is positive.
			curveFitter.doFit( CurveFitter.EXP_WITH_OFFSET );
			bestParams = curveFitter.getParams();
			offset = bestParams[2];
		} else {
			// ImageJ's exponential fit without offset: y = a exp(b r^2)
			curveFitter.setInitialParameters( sigmaInit == 0 ? null : new double[]{
					ampInit, 
					-1/(2*sigmaInit*sigmaInit), 
					0 });
			// Without an offset parameter the baseline is taken as zero.
			curveFitter.doFit( CurveFitter.EXPONENTIAL );
			bestParams = curveFitter.getParams();
			offset=0;
		}

		// The absolute value lets both sign conventions for b give the same sigma.
		bestParams[1] = Math.abs( bestParams[1] );
		if(bestParams[1]>0) {
			// sigma = 1/sqrt(2b), e.g. b = 0.5 gives sigma = 1.
			sigmaX=1/Math.sqrt(2*bestParams[1]);
			amp=bestParams[0];
		} else {
			// A zero b (flat fit) would divide by zero, so amplitude and sigma are zeroed instead.
			amp = 0;
			sigmaX=0;
		}
		// fill fields that result from 2D Gaussian, for the sake of compatibility
		x0 = 0; 
		y0 = 0;
		rho = 0; // no rho value for this object
		sigmaY = sigmaX;
		// Volume under a 2D Gaussian is amp*2*pi*sigmaX*sigmaY, e.g. amp 1 and sigma 1 give about
		// 6.28.
		vol = amp*2*Math.PI*sigmaX*sigmaY;
	}

}
