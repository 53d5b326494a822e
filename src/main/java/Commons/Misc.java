package Commons;

public class Misc {

	/**
	 * Returns the integer sequence from..to (both included).
	 */
	public static int[] getSequence(int from, int to) {
		int[] seq = new int[to - from + 1];
		for (int i = 0; i < seq.length; i++) seq[i] = from + i;
		return seq;
	}

	/**
	 * Returns s padded with blanks or cut to exactly n characters.
	 */
	public static String fixedLengthString(String s, int n) {
		return String.format("%-" + n + "." + n + "s", s);
	}
}
