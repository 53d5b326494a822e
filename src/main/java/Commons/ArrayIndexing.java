package Commons;

import fntd.core.output.FNTDoutput;

import java.util.ArrayList;
import java.util.List;

/**
 * A utility class to do indexing operations such as a find or which
 * but on arrays, similar to R/Matlab.
 *
*/

public class ArrayIndexing {

    /**
     * Find where a value matches within an array
     * @param value The value to be found within the array.
     * @param array The array to find the value. A simple 1-dimensional array.
     * @param equal An options to find either matching occurences
     *              or occurences where there is no match.
     *              Alternatively formulated: shall non-mathing items
     *              be flagged (equal = false) or matching items (equal = true).
     * @return A boolean array of the same length as the input array,
     *         true for every selected item.
     */

    private static boolean [] match(double value, double[] array, boolean equal) {
    	// The comparison is exact. A NaN value or entry never matches, so with equal false it is
    	// always flagged.
    	boolean [] res = new boolean[array.length];
    	for (int i = 0; i < array.length; i++) {
    	    res[i] = (equal == (value == array[i]));
    	}

    	return res;
    }
    
    /**
     * Collects the indices of all true entries.
     * @param matches Boolean selection array.
     * @return The indices of true entries, or null if there are none.
     */
    private static int[] which(boolean [] matches) {
        List<Integer> lindices = new ArrayList<Integer>();
        for (int i = 0; i < matches.length; i++) {
            if (matches[i]) 
	    	lindices.add(i);
        }

        // No selection gives null, not an empty array. Callers in this class treat null either as
        // "everything" or as "nothing", depending on the method.
        int [] indices = null;
	if (lindices.size() > 0) {
		indices = new int [lindices.size()];
    		for (int i = 0; i < lindices.size(); i++) {
			indices[i] = (lindices.get(i) != null ? lindices.get(i) : 0); // Avoid possible null pointer exceptions
    		}
	}
    		
    	return (indices);
    }

    public static int []  getIndices(double value, double[] array, boolean equal) {
        return which(match(value, array, equal));
    }

    /**
     * The first index picks an inner array, which is treated as a column. Matching runs down that
     * column.
     */
    public static int [] getIndices(double value, int colIndex, boolean equal, double[][] array) {
        return which(match(value, array[colIndex], equal));
    }

    /**
     * array2 must be at least as long as array1, whose length sets the selection size. matches1 is
     * reused as the output of the and.
     */
    public static int [] get2Indices(double value1, double[] array1, boolean equal1, 
    				     double value2, double[] array2, boolean equal2) {
       
        boolean [] matches1 = match(value1, array1, equal1);	
        boolean [] matches2 = match(value2, array2, equal2);	

	// Combine both selections with an element-wise and.
	ArrayCalc.andArrays(matches1, matches2, matches1);

        return which(matches1);
    }

    public static int [] get2Indices(double value1, int colIndex1, boolean equal1, 
    				     double value2, int colIndex2, boolean equal2, double[][] array) {
       
	boolean [] matches1 = match(value1, array[colIndex1], equal1);	
	boolean [] matches2 = match(value2, array[colIndex2], equal2);	
	ArrayCalc.andArrays(matches1, matches2, matches1);
        return which(matches1);
    }

    public static int [] get3Indices(double value1, double[] array1, boolean equal1, 
    				     double value2, double[] array2, boolean equal2,
    				     double value3, double[] array3, boolean equal3) {

	boolean [] matches1 = match(value1, array1, equal1);	
	boolean [] matches2 = match(value2, array2, equal2);	
	boolean [] matches3 = match(value3, array3, equal3);	
	ArrayCalc.andArrays(matches1, matches2, matches1);
	ArrayCalc.andArrays(matches1, matches3, matches1);

        return which(matches1);
    }

    public static int [] get3Indices(double value1, int colIndex1, boolean equal1, 
    				     double value2, int colIndex2, boolean equal2,
    				     double value3, int colIndex3, boolean equal3,
				     double[][] array) {
	boolean [] matches1 = match(value1, array[colIndex1], equal1);	
	boolean [] matches2 = match(value2, array[colIndex2], equal2);	
	boolean [] matches3 = match(value3, array[colIndex3], equal3);	
	ArrayCalc.andArrays(matches1, matches2, matches1);
	ArrayCalc.andArrays(matches1, matches3, matches1);
	return which(matches1);
    }

    public static double [] getSubArray(double[] array, int[] indices) {

        // A null index array returns the input itself, not a copy. Because which returns null when
        // nothing matches, a search with no hits yields the whole array here.
        if (indices == null)
    	    return array;

        double[] res = new double [indices.length];
        for (int i = 0; i < indices.length; i ++) {
    	    res[i] = array[indices[i]];
        }

        return res;
    }

    public static double [][] get2DSubArray(double[][] array, int[] indices) {
	// Unlike getSubArray, null yields null here rather than the whole input.
	if (indices == null) {
		return null;	
	}

        // Every column is kept; only the entries at the given indices, in their given order, are
        // taken from each one.
        double[][] res = new double [array.length][indices.length];
	for (int i = 0; i < array.length; i++) {
		for (int j = 0; j < indices.length; j++) {
			res[i][j] = array[i][indices[j]];
		}
	}
        return res;
    }

    public static double [][] get2DSubArray(double[][] array, boolean[] select) {
    	int [] indices = which(select);
    	// An empty selection becomes an empty index array. The result is then a set of zero-length
    	// columns, not null.
    	return get2DSubArray(array, indices != null ? indices : new int[0]);
    }

    public static double [] getSubColumn(double[][] array, int colIndex, boolean[] select) {
    	int [] indices = which(select);
    	// An empty selection gives an empty array, not the whole column that a null index array
    	// would return.
    	return getSubColumn(array, colIndex, indices != null ? indices : new int[0]);
    }

    public static double [] getSubColumn(double[][] array, int colIndex, int[] indices) {
	if (indices == null) {
		// The column itself is returned, so writes to the result change array.
		return array[colIndex];	
	}

        double[] res = new double [indices.length];
        for (int i = 0; i < indices.length; i ++) {
    	    res[i] = array[colIndex][indices[i]];
        }

        return res;
    }

    /**
     * Function to set a subcolumn of a 2D array.
     * A sub column of a 2D array is a column array where elements are 
     * selectively set due to indices passed.
     * If indices is null, the entire column is set.
     * @param array 2D array of the target entry. Target entry will be modified in place.
     * @param colIndex Column to be set
     * @param indices Valid row indices. All other rows won't be set.
     *                If indices is null, all elements will be set.
     * @param values Values to be set. Must match length of valid indices.
     * @return Success or error.
     */
    public static boolean setSubColumn(double[][] array, int colIndex, int[] indices, 
                                       double[] values) {
        if (indices == null) {
            if (values.length != array[colIndex].length) {
                FNTDoutput.error("Array and index vector do not match!");
                return false;
            }
            for (int i = 0; i < values.length; i++) {
                array[colIndex][i] = values[i];
            }
            return true;
        }

        if (values.length != indices.length) {
            FNTDoutput.error("Array and index vector do not match!");
            return false;
        }

        // Each index must lie within the column. If an index repeats, the later value is the one
        // that stays.
        for (int i = 0; i < indices.length; i++) {
            array[colIndex][indices[i]] = values[i];
        }
        return true;
    }
}
