/*
 * Declares an empty public class that has no fields or methods and only the implicit default
 * constructor.
 */
package Commons.Moments;

public class Moments {
	
}
