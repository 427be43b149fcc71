/*
 * Shared constants: an eight-step on/off pattern, six of whose steps are on, and an optional label
 * that is null here.
 */
package unnamed;

public interface Config {
    static final boolean[] blinkPattern = new boolean[] {
                                                  true,
                                                  true,
                                                  true,
                                                  true,
                                                  false,
                                                  true,
                                                  false,
                                                  true,
    };
    /**
     * Null here, and the drawing methods in Screen return without drawing when given a null
     * string.
     */
    static final String extraLabel = null;
}
