package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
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

    /** Whether a thread of the game is inside the named method ("runMenu" or "GameScreen2.run") of one of its classes. */
    static boolean in(String method) {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                String name = frame.getClassName() + "." + frame.getMethodName();
                if (name.startsWith("unnamed.") && name.endsWith("." + method)) {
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
        until(what, condition, millis);
        // the screen that follows clears its keys when it starts: press none before that
        sleep(100);
    }

    static void until(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(2);
        }
    }

    /** From the main menu: New game, Tutorial, then the given level of the list. */
    static GameScreen2 startTutorial(int level) {
        press(Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        return pickLevel(level - 1);
    }

    /** From the main menu: New game, Game, then the level that the given number of downs reaches in the list. */
    static GameScreen2 startLevel(int downs) {
        press(Canvas.KEY_NUM5, Canvas.KEY_NUM5);
        return pickLevel(downs);
    }

    /** In a level list: down the given number of times, pick, and wait until the digger has entered. */
    static GameScreen2 pickLevel(int downs) {
        for (int i = 0; i < downs; i++) {
            press(Canvas.KEY_NUM8);
        }
        press(Canvas.KEY_NUM5);
        waitFor("the level", () -> current() instanceof GameScreen2);
        return enter();
    }

    /** Quits the game from the in-game menu (quit, yes) and waits for the main menu. */
    static void quitGame() {
        press(LEFT_SOFT, Canvas.KEY_NUM2, Canvas.KEY_NUM5, Canvas.KEY_NUM5);
        waitFor("the main menu", () -> current() instanceof GameCanvas && in("runMenu"));
    }

    /** Passes the title and the hint with a key, as often as it takes, until the digger has entered. */
    static GameScreen2 enter() {
        GameScreen2 game = (GameScreen2) current();
        int lives = num("lives");
        long end = System.currentTimeMillis() + 10000;
        while (num("lives") == lives && System.currentTimeMillis() < end) {
            press(Canvas.KEY_NUM0);
        }
        waitFor("the digger", () -> num("lives") < lives);
        return game;
    }

    static int num(String field) {
        return ((Number) get(current(), field)).intValue();
    }

    /** Walks the digger through the given cells (x, y pairs) in straight lines, each key held until the cell is reached. */
    static void walk(int... cells) {
        for (int i = 0; i < cells.length; i += 2) {
            final int x = cells[i], y = cells[i + 1];
            final boolean across = num("playerX") != x;
            int key = across ? (num("playerX") < x ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4)
                    : (num("playerY") < y ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
            display.keyPressed(key);
            until("the digger at " + x + "," + y, () -> across ? num("playerX") == x : num("playerY") == y, 5000);
            display.keyReleased(key);
            sleep(150);
        }
    }

    /** Uses an item as a player does: its key while standing still, then a step towards its target. */
    static void use(int itemKey, int directionKey) {
        sleep(150);
        press(itemKey, directionKey);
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

    static void set(Object target, String field, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object target, String method, Object... args) {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + method);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
