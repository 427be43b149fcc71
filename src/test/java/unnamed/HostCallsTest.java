package unnamed;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The calls that the host makes on the MIDlet: pause, resume and destroy. */
class HostCallsTest {

    @BeforeAll
    static void startMidlet() throws Exception {
        start();
    }

    @Test
    void destroyIsRefusedUnlessUnconditionalThenReleasesTheScreen() throws Exception {
        MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
        assertThrows(MIDletStateChangeException.class, () -> host.destroyApp(false));
        assertTrue(in("runMenu"));
        host.destroyApp(true);
        waitFor("the menu to end", () -> !in("runMenu"));
    }
}
