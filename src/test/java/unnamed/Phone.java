package unnamed;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host, as a phone does, and presses
 * its keys. Each test class runs in a JVM of its own (see pom.xml), so each starts the MIDlet once.
 */
final class Phone {

    static final int LEFT_SOFT = -21, RIGHT_SOFT = -20;

    static MIDlet midlet;

    static SplashCanvas splash;

    /** The host's side of the display: key events go to the current canvas as the phone sends them. */
    static DisplayAccess display;

    /** Starts the MIDlet and taps a key through the splash until the main menu runs. */
    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "net.norvalix.boulderdash.BoulderDashMIDlet"});
        waitFor("the MIDlet", () -> null != MIDletBridge.getCurrentMIDlet());
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor("the splash", () -> current() instanceof SplashCanvas);
        splash = (SplashCanvas) current();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        while (current() instanceof SplashCanvas) {
            press(Canvas.KEY_NUM0);
        }
        waitFor("the main menu", () -> in("runMenu"));
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }


    /** Holds a key for about two frames of the 66 ms loops, then releases it. */
    static void press(int keyCode) {
        display.keyPressed(keyCode);
        sleep(150);
        display.keyReleased(keyCode);
        sleep(100);
    }

    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    /** The key code of a game action (Canvas.UP, Canvas.FIRE, ...) on this device. */
    static int action(int gameAction) {
        return ((Canvas) current()).getKeyCode(gameAction);
    }

    /** Whether a thread of the game is inside the named method of one of its classes. */
    static boolean in(String method) {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                if (frame.getClassName().startsWith("unnamed.") && frame.getMethodName().equals(method)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 20000);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
        // the screen that follows clears its keys when it starts: press none before that
        sleep(100);
    }

    static Object get(Object target, String field) {
        try {
            Field f = target.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
