package Commons.Gauss2Dfit;

import fntd.core.output.FNTDoutput;

import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresProblem;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;

/**
 * Least-squares fit of a 2D polynomial of a given degree to data sampled at the x, y points.
 */
public class TwoDPolynomial {

/* Doing the least-squares fit by using the Apache library,

 Apache source code library required (common-math3)

  ---*/
	
	private double[] x;
	private double[] y;
	private double[] data;
	private int degree;
	private double[] newStart;
	private int[] optim_param;
	private LeastSquaresProblem lsp; 


/*--- Constructor: builds lsp
  ---*/    
public TwoDPolynomial(double[] x, double y[], double[] data, int degree, double[] newStart, int[] optim_param){

	this.x = x;	this.y = y;
	this.data = data; this.degree = degree;
	this.newStart = newStart;
	// A degree d polynomial has (d+1)^2 coefficients, e.g. degree 2 needs 9 start values;
	// construction continues after the error is reported.
	if ( newStart.length != (degree+1)*(degree+1)){ FNTDoutput.error("Start value array does not match degree!");
	}
	this.optim_param = optim_param;
	
	
	buildlsp();
	
}

/*---- Internal stuff for building the least-squares problem, builds lsp
  ----*/
	private void buildlsp(){
		
		
		LeastSquaresBuilder lsb = new LeastSquaresBuilder();	
		TwoDPolynomialFunction tdpf = new TwoDPolynomialFunction(x, y, degree);		
		lsb.model(tdpf.retMVF(), tdpf.retMMF());

		lsb.target(data);
		lsb.start(newStart);
		// optim_param[0] caps evaluations and optim_param[1] caps iterations.
		lsb.maxEvaluations( optim_param[0] );
		lsb.maxIterations( optim_param[1] );
		
		lsp = lsb.build();		
	}

/*--- Calling the Levenberg-Marquardt optimiser, returns the optimum
	 */
public LeastSquaresOptimizer.Optimum doFit(){
		
		// A fresh optimiser is used per call, so repeated fits start from the same newStart.
		LevenbergMarquardtOptimizer lmo = new LevenbergMarquardtOptimizer();
		
	return lmo.optimize(lsp);
}
}
