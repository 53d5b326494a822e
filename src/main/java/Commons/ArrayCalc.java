/*
 * Element-wise arithmetic and boolean operations on arrays, most of which write into a target
 * array the caller supplies, plus 2D copying, CSV export and summary statistics. Each element-wise
 * loop runs over the length of its first source array, so every other argument must be at least
 * that long. The target may be one of the sources, because each index is read before it is
 * written. The statistics methods return 0 for an empty array.
 */
package Commons;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

/**
 *	Some helper functions for quick array calculations.
 *	Most of them work in place on a target array.
 *
 */

public class ArrayCalc {

	/**
  	 * Helper function, are all elements true in this Boolean array?
  	 * @param array
  	 * @return True or false
  	 */
	public static boolean areAllTrue(boolean[] array) {
		// An empty array has no false element, so it yields true.
		for (boolean b : array) {
			if (!b) {
				return false;
			}
		}

		return true;
	}

	public static void notArray(boolean[] from, boolean[] to) {
		for (int i = 0; i < from.length; i++) {
			to[i] = !from[i];
		}
		return;
	}

	/**
	 * The other arrays may be longer than from1, but their extra elements are ignored.
	 */
	public static void andArrays(boolean[] from1, boolean[] from2, boolean[] to) {
		for (int i = 0; i < from1.length; i++) {
			to[i] = (from1[i] && from2[i]);
		}
		return;
	}

	public static void orArrays(boolean[] from1, boolean[] from2, boolean[] to) {
		for (int i = 0; i < from1.length; i++) {
			to[i] = (from1[i] || from2[i]);
		}
		return;
	}

	public static void addArrays(double[] from1, double[] from2, double[] to) {
		for (int i = 0; i < from1.length; i++) {
			to[i] = from1[i] + from2[i];
		}
		return;
	}

	public static void addToArray(double[] from1, double from2, double[] to) {
		for (int i = 0; i < from1.length; i++) {
			to[i] = from1[i] + from2;
		}
		return;
	}
	
	public static void subArrays(double[] from1, double[] from2, double[] to) {
		for (int i = 0; i < from1.length; i++) {
			to[i] = from1[i] - from2[i];
		}
		return;
	}

	public static void multArrays(double[] from1, double[] from2, double[] to) {
		for (int i = 0; i < from1.length; i++) {
			to[i] = from1[i] * from2[i];
		}
		return;
	}

	public static void divArrays(double[] from1, double[] from2, double[] to) {
		for (int i = 0; i < from1.length; i++) {
		    // A zero divisor stores NaN instead of the infinity that plain division would give.
		    if (from2[i] != 0) 
				to[i] = from1[i] / from2[i];
		    else 
				to[i] = Double.NaN; 
		}
		return;
	}

	public static void avgArray(double[] from1, double[] from2, double[] to) {
		for (int i = 0; i < from1.length; i++) {
			to[i] = 0.5 * (from1[i] + from2[i]);
		}
		return;
	}

	public static void sqrtArray(double[] from, double[] to) {
		for (int i = 0; i < from.length; i++) {
			to[i] = Math.sqrt(from[i]);
		}
		return;
	}

	public static void linEqArray(double[] fromA, double[] fromX, double[] fromB, double[] to) {
		for (int i = 0; i < fromA.length; i++) {
			to[i] = fromA[i] * fromX[i] + fromB[i];
		}
		return;
	}

	public static void copy2DArray(double[][] from, double [][] to) {
		copy2DArrayByColumn(from, 0, from.length, to, 0);
	}

	/**
	 * The outer index is treated as the column. For example, with fromStartColIdx=1,
	 * fromEndColIdx=3 and toStartColIdx=0, from[1] goes to to[0] and from[2] goes to to[1]. Each
	 * target column must be at least as long as its source column.
	 */
	public static void copy2DArrayByColumn(double[][] from, int fromStartColIdx, int fromEndColIdx, double [][] to, int toStartColIdx) {
		for (int i = 0; i < fromEndColIdx-fromStartColIdx; i++) {	
			System.arraycopy(from[i+fromStartColIdx], 0, to[i+toStartColIdx], 0, from[i+fromStartColIdx].length);
		}
		return;
	}

	public static void copy2DArrayByRow(double[][] from, int fromStartRowIdx, int fromEndRowIdx, double [][] to, int toStartRowIdx) {
		for (int i = 0; i < from.length; i++) {	
			// Copies the inner range [fromStartRowIdx, fromEndRowIdx) of every column, placing it
			// from toStartRowIdx onward in the matching target column.
			System.arraycopy(from[i], fromStartRowIdx, to[i], toStartRowIdx, fromEndRowIdx-fromStartRowIdx);
		}
		return;
	}

	public static void copyArray(double[] from, double [] to) {
		System.arraycopy(from, 0, to, 0, from.length);
		return;
	}

	public static void saveArrayToCSV(String filename, double [][] array) throws IOException {
		StringBuilder builder = new StringBuilder();
		// The output is transposed: each line holds one inner index across all outer arrays, so
		// array[2][3] gives 3 lines of 2 values, such as "1.0 , 2.0 ". The row count is taken from
		// array[0], so every column must be at least that long.
		for (int j = 0; j < array[0].length; j++) {
			for (int i = 0; i < array.length; i++) {
				builder.append(array[i][j]).append(" ");
				if (i < array.length-1) {
					builder.append(", ");
				}
			}
			builder.append("\n");
		}

		try (BufferedWriter writer = new BufferedWriter(new FileWriter(filename))) {
			writer.write(builder.toString());
		}

		return;
	}


	public static void minArray(double[] from1, double[] from2, double[] to) {
		for (int i = 0; i < from1.length; i++) {
			to[i] = Math.min(from1[i], from2[i]);
		}
		return;
	}

	/**
	 * Unlike the in-place helpers, this one allocates and returns a new array.
	 */
	public static double[] multArray(double[] array, double factor) {
		double[] res = new double[array.length];
		for (int i = 0; i < array.length; i++) {
			res[i] = array[i] * factor;
		}
		return res;
	}

	public static double getMeanValue(double[] array) {
		if (array.length == 0) {
			return 0.0;
		}
		double mean = array[0];
		// A single element is returned as is, even when it is NaN.
		if (array.length == 1) {
			return mean;
		}
		mean = 0.0;
		int n = 0;
		for (int i = 0; i < array.length; i++) {
			// NaN entries are skipped in both the sum and the count. If every entry is NaN, n
			// stays 0 and the result is 0.0/0, which is NaN.
			if (!Double.isNaN(array[i])) {
				mean += array[i];
				n++;
			}
		}
		return mean / n;
	}

	public static int getMinValue(int [] array) {

		if (array.length == 0) {
			return 0;
		}
		
		int min = array[0];

		if (array.length == 1) {
			return min;
		}

		for (int i = 1; i < array.length; i++) {
			min = Math.min(min, array[i]);
		}
		
		return min;
	}

	public static double getMinValue(double [] array) {

		if (array.length == 0) {
			return 0.;
		}
		
		double min = array[0];

		if (array.length == 1) {
			return min;
		}

		for (int i = 1; i < array.length; i++) {
			min = Math.min(min, array[i]);
		}
		
		return min;
	}

	public static int getMaxValue(int [] array) {

		if (array.length == 0) {
			return 0;
		}
		
		int max = array[0];

		if (array.length == 1) {
			return max;
		}

		for (int i = 1; i < array.length; i++) {
			max = Math.max(max, array[i]);
		}
		
		return max;
	}

	public static double getMaxValue(double [] array) {

		if (array.length == 0) {
			return 0.;
		}
		
		double max = array[0];

		if (array.length == 1) {
			return max;
		}

		for (int i = 1; i < array.length; i++) {
			max = Math.max(max, array[i]);
		}
		
		return max;
	}

	/**
	 * Gives the sample standard deviation with an n-1 denominator, skipping NaN entries. For
	 * example, {1, 3} has a mean of 2 and a squared-deviation sum of 2, so the result is sqrt(2/1)
	 * ≈ 1.414.
	 */
	public static double getSDValue(double[] array) {
		if (array.length == 0) {
			return 0.0;
		}
		if (array.length == 1) {
			return 0.0;
		}
		double mean = getMeanValue(array);
		double sum = 0.0;
		int n = 0;
		for (int i = 0; i < array.length; i++) {
			if (!Double.isNaN(array[i])) {
				sum += (array[i] - mean) * (array[i] - mean);
				n++;
			}
		}
		// When fewer than two values are not NaN, the result is 0 instead of a division by zero.
		return n > 1 ? Math.sqrt(sum / (n - 1)) : 0.0;
	}
}
