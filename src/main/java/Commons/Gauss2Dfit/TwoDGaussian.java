package Commons.Gauss2Dfit;

import org.apache.commons.math3.exception.ConvergenceException;
import org.apache.commons.math3.exception.MaxCountExceededException;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresProblem;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;

public class TwoDGaussian {

/*--- Doing the least-squares fit by using the Apache library 
  
  This class is supposed to be the core class of Gaussian fitting.
  
  
  Apache source code library required (common-math3). 

  ---*/
	
	private double[] x;
	private double[] y;
	private double[] data;
	private double[] newStart;
	private int[] optim_param;
	private LeastSquaresProblem lsp; 
	private boolean haveOffset;
	
	
/*--- Constructor: builds lsp
  ---*/    
public TwoDGaussian(double[] x, double y[], double[] data, double[] newStart, int[] optim_param, boolean haveOffset){

	// x, y and data hold one entry per point and need equal length; newStart needs one entry per
	// parameter of the model chosen in buildlsp.
	this.x = x;	this.y = y;
	this.data = data; this.newStart = newStart;
	this.optim_param = optim_param;
	this.haveOffset = haveOffset;
		
	// The problem is built once here, so doFit can be called repeatedly on the same setup.
	buildlsp();
}

/*---- Internal stuff for building the least-squares problem, builds lsp
  ----*/

	private void buildlsp(){
		// Create least square problem object.		
		LeastSquaresBuilder lsb = new LeastSquaresBuilder();	
		
		// IMPORTANT setting the model functions: value and Jacobian-mtx.

		if (haveOffset){
		// The offset model has an extra parameter, so newStart has to be laid out for it when
		// haveOffset is set.
		TwoDGaussianOffsetFunction tdgf = new TwoDGaussianOffsetFunction(x, y);
		lsb.model(tdgf.retMVF(), tdgf.retMMF());
		} else {
		TwoDGaussianFunction tdgf = new TwoDGaussianFunction(x, y);				
		lsb.model(tdgf.retMVF(), tdgf.retMMF());
		}
		lsb.target(data);
		
		lsb.start(newStart);
		
		// optim_param[0] caps evaluations and optim_param[1] caps iterations, so it needs at least
		// two entries.
		lsb.maxEvaluations( optim_param[0] );
		lsb.maxIterations( optim_param[1] );
		
		lsp = lsb.build();		
	}

/*--- Calling the Levenberg-Marquardt optimiser, returns the optimum

	@throws  MaxCountExceededException, 
             ConvergenceException */
public LeastSquaresOptimizer.Optimum doFit() throws MaxCountExceededException, ConvergenceException {
		
		// A fresh optimiser with default settings is used per call; hitting either cap throws
		// instead of returning a partial optimum.
		LevenbergMarquardtOptimizer lmo = new LevenbergMarquardtOptimizer();
		
	return lmo.optimize(lsp);
}


}
