package fntd.core.output;

/**
 * FNTD Exception
 *
 */
public class FNTDexception extends Exception {

    /**
     * Constructor with message
     * 
     * @param message
     */
    public FNTDexception(String message) {
        super(message);
    }
}
