package unnamed;

/**
 * Basic game screen interface.
 */
public interface GameScreen {

    /**
     * Handle "screen activated" signal.
     */
    public void start();

    /**
     * Handle "screen deactivation" signal. Any resources
     * consumed by the screen must be deallocated here.
     */
    public void release();

}
