package Commons.Gauss2Dfit;

import fntd.core.output.FNTDoutput;

import org.apache.commons.math3.analysis.MultivariateMatrixFunction;
import org.apache.commons.math3.analysis.MultivariateVectorFunction;

public class TwoDPolynomialFunction {


	double x[];
	double y[];
	int degree; 
		
	
	
	public TwoDPolynomialFunction(double[] x, double[] y, int degree){

		this.x = x;
		this.y = y;
		this.degree = degree;
		
		if (x.length!=y.length) {
			FNTDoutput.error("Different array sizes for x and y --> will fail!");
		}

	}
	
	/*--- Returns the MultivariateVectorFunction in order for setting the value in LeastSquareBuilder
	 */	public MultivariateVectorFunction retMVF(){
		
		 return new MultivariateVectorFunction(){
		
/*--- a computational model of the observations being fitted (Apache LeastSquareProblem)	
	--- coefficient v[iy*(degree+1)+ix] belongs to the term x^ix * y^iy			---*/
			
				int getIndex(int ix, int iy){
					return iy*(degree+1)+ix;
				}
				
				double compute (double x, double y, double[] v){
					double value=0;
					
					
				
					// Go through all elements
					for (int iy=0; iy<=degree; iy++){
						for (int ix=0; ix<=degree; ix++){
							int test=getIndex(ix, iy);
							double vtest=v[getIndex(ix, iy)];
							double test1=Math.pow(x,ix);
							double test2=Math.pow(y,iy);
																		
							value += v[getIndex(ix, iy)] * Math.pow(x,ix)*Math.pow(y,iy);
						}
					}

					return value;
					}
				
				
				
				// Model values for all data points
				@Override
				public double[] value(double[] v) throws IllegalArgumentException {
					// Prepare holder for the model calculation
					double[] values = new double[x.length];
					// Calculate the values of the model
					for(int i=0; i<x.length; i++){ 
						values[i] = compute(x[i], y[i], v); 
					}																				
					return values;
				}		
			
		};
	}
	
	
/*--- Returns the MultivariateMatrixFunction in order for setting the Jacobian in LeastSquareBuilder
 */	public MultivariateMatrixFunction retMMF(){
		
		return new MultivariateMatrixFunction(){


			// getting the exponents from 0 to degree and then loop twice	
			int iyFromIndex(int index){
				return index/(degree+1);
			}
			int ixFromIndex(int index){
				return index%(degree+1);
			}

			@Override
			
			public double[][ ] value(double[] point) throws IllegalArgumentException {				
				// just calling the private function that does the job
				return jacobian(point);		        
			}
						
			
			private double[][] jacobian(double[] v) {				

				double[][] jacobian = new double[x.length][(degree+1)*(degree+1)];
							
									
				// Go over each dataset
				for (int i = 0; i < jacobian.length; i++) {					

					// Go over all elements in v (2D)
					for (int index = 0; index < jacobian[0].length; index++) {

						int ix = ixFromIndex(index);
						int iy = iyFromIndex(index);
						
						jacobian[i][index] = Math.pow(x[i],ix)*Math.pow(y[i],iy);
												
					}					
				}
				return jacobian;
			}
			
		};
		
		
	}


}
