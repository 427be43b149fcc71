/*
 * Makes the host's calls pauseApp, startApp and destroyApp on the running MIDlet through
 * MicroEmulator's MIDletAccess while a tutorial level plays. The first test leaves play running,
 * and the second, run after it by Order, needs that so GameScreen2.run is on a stack when destroy
 * is tried.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The calls that the host makes on the MIDlet: pause, resume and destroy. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HostCallsTest {

    /**
     * Set once in startMidlet from the started MIDlet and used by both tests.
     */
    static MIDletAccess host;

    @BeforeAll
    static void startMidlet() throws Exception {
        start();
        host = MIDletBridge.getMIDletAccess(midlet);
    }

    @Test
    @Order(1)
    void pauseDuringPlayOpensTheInGameMenuAndStartResumesTheMidlet() throws Exception {
        startTutorial(1);
        host.pauseApp();
        waitFor("the in-game menu", () -> in("showMainMenu"));
        host.startApp();
        press(Canvas.KEY_NUM5);
        waitFor("play", () -> !in("showMainMenu"));
        walk(2, 1);
    }

    @Test
    @Order(2)
    void destroyIsRefusedUnlessUnconditionalThenReleasesTheScreen() throws Exception {
        // A conditional destroy must throw MIDletStateChangeException and leave the game loop
        // running, which the next line checks before the unconditional call.
        assertThrows(MIDletStateChangeException.class, () -> host.destroyApp(false));
        assertTrue(in("GameScreen2.run"));
        host.destroyApp(true);
        waitFor("the game to end", () -> !in("GameScreen2.run"));
    }
}
