package Commons;

public class WelfordAlgorithm {
//	Calculates mean and SD of an array in a single pass, ignoring NaN values.
//	Values are shifted by the first valid element to reduce rounding errors.

	double mean;
	double sd;

	public WelfordAlgorithm( double[] array ) {
		// An array of length 1 returns its element unchecked; an empty or all-NaN array gives NaN
		// for both values.
		if( array.length != 1 ) {
			double n = 0;
			double shift = 0;
			for( int i = 0; i < array.length; i++ ) {
				if( !Double.isNaN( array[i] ) ) {
					if( n == 0 ) {
						shift = array[i];
					}
					n++;
					mean += array[i] - shift;
					sd += (array[i] - shift) * (array[i] - shift);
				}
			}
			// Sample SD (n-1) from shifted sums, e.g. {2,4}: shift 2, sums 2 and 4, sd = sqrt(4 -
			// 4/2) = 1.414.
			sd = n == 1 ? 0 : Math.sqrt( 1/(n - 1) * (sd - mean*mean/n) );
			mean = shift + mean/n;
		} else {
			mean = array[0];
			sd = 0;
		}
	}
	
	public double getMean() {
		return mean;
	}
	
	public double getSD() {
		return sd;
	}
	
}
