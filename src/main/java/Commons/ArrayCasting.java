/*
 * Converts int, Integer, Double, float, String and double arrays element by element into new
 * arrays of another type, mostly double, and uses the String version row by row for string
 * matrices.
 */
package Commons;

public class ArrayCasting {
    public static double[] arrayCastToDouble (int[] a_int) {

        double[] a_double = new double[a_int.length];
        for (int i = 0; i < a_double.length; i++) {
            a_double[i] = (double)a_int[i];
        }

        return a_double;
    }

    public static double[] arrayCastToDouble (Integer[] a_int) {

        double[] a_double = new double[a_int.length];
        for (int i = 0; i < a_double.length; i++) {
            // A null element throws NullPointerException here rather than being skipped.
            a_double[i] = a_int[i].doubleValue();
        }

        return a_double;
    }

    public static double[] arrayCastToDouble (Double[] a_in) {

        double[] a_double = new double[a_in.length];
        for (int i = 0; i < a_double.length; i++) {
            // The cast unboxes the Double, so a null element throws NullPointerException.
            a_double[i] = (double)a_in[i];
        }

        return a_double;
    }

    public static double[] arrayCastToDouble (float[] a_float) {

        double[] a_double = new double[a_float.length];
        for (int i = 0; i < a_double.length; i++) {
            a_double[i] = (double)a_float[i];
        }

        return a_double;
    }

    public static double[] arrayCastToDouble(String[] a_string) {

        double[] a_double = new double[a_string.length];
        for (int i = 0; i < a_double.length; i++) {
            // Surrounding whitespace is accepted, but text that is not a number throws
            // NumberFormatException and a null entry throws NullPointerException.
            a_double[i] = Double.parseDouble(a_string[i]);
        }

        return a_double;
    }

    public static double[][] matrixCastToDouble(String[][] m_string) {

        // Only the outer array is allocated here, so each row keeps its own length, e.g. rows of 2
        // and 5 strings give rows of 2 and 5 doubles.
        double[][] m_double = new double[m_string.length][];
        for (int i = 0; i < m_string.length; i++)
            m_double[i] = arrayCastToDouble(m_string[i]);

        return m_double;
    }

    public static int[] arrayCastToInt(double[] a) {

        int b[] = new int[a.length];
        // The cast truncates toward zero (2.9 gives 2, -2.9 gives -2), NaN gives 0, and values out
        // of int range clamp to the int limits.
        for (int i = 0; i < b.length; i++)
            b[i] = (int)a[i];

        return b;
    }

    public static boolean[] arrayCastToBool(double[] a) {

        boolean b[] = new boolean[a.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = false;
            // NaN is not equal to 0.0 and so becomes true, while -0.0 equals 0.0 and stays false.
            if (a[i] != 0.0)
                b[i] = true;
        }

        return b;
    }

}
