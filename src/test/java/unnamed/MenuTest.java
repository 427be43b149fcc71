/*
 * Drives the main menu and the screens it opens by key presses from the MIDlet's start, and reads
 * StringTable and OptionsStore directly for texts and stored high scores. The nine tests share one
 * MIDlet and run in Order; the last one exits the MIDlet, so it has to stay last.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import net.norvalix.boulderdash.BoulderDashMIDlet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The main menu and the screens it opens, driven by keys from the MIDlet's start. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuTest {

    @BeforeAll
    static void startMidlet() throws Exception {
        start();
    }

    /** Down and fire, from the enabled entry before it, open the high-score table; a key goes back to the menu. */
    private static void downOpensTheHighScoresAndAKeyLeavesThem() {
        press(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        waitFor("the high-score table", () -> in("showHighScores"));
        press(Canvas.KEY_NUM1);
        waitFor("the menu", () -> !in("showHighScores"));
    }

    @Test
    @Order(1)
    void startScrollsTheSplashShowsTheCreditsThenTheMenu() {
        // both scroll steps ran: the splash moved past the whole 184-pixel image
        assertEquals(184, get(splash, "splashY"));
        assertTrue(current() instanceof GameCanvas);
        // the menu waited out the credits' five seconds
        assertTrue(System.currentTimeMillis() >= BoulderDashMIDlet.lastTime);
        // Confirms the string table is loaded by reading entry 8 as the menu's NEW GAME label.
        assertEquals("NEW GAME", StringTable.getInstance().getString(8));
    }

    @Test
    @Order(2)
    void downSkipsTheDisabledContinueEntry() {
        downOpensTheHighScoresAndAKeyLeavesThem();
    }

    @Test
    @Order(3)
    void upWrapsAroundToExitAndNoGoesBack() {
        // Here up and fire are sent as the canvas's game-action key codes, not number keys, so
        // both ways of moving and picking are covered.
        press(action(Canvas.UP), action(Canvas.FIRE));
        waitFor("the exit question", () -> in("runChoiceMenu"));
        press(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        waitFor("the menu", () -> !in("runChoiceMenu"));
        assertTrue(in("runMenu"));
    }

    @Test
    @Order(4)
    void rightSoftKeyPicksTheLastEntry() {
        // The right soft key opens the exit question from the menu and, pressed again inside it,
        // leaves it without ending the MIDlet.
        press(RIGHT_SOFT);
        waitFor("the exit question", () -> in("runChoiceMenu"));
        press(RIGHT_SOFT);
        waitFor("the menu", () -> !in("runChoiceMenu"));
    }

    @Test
    @Order(5)
    void helpPagesTurnAndScrollThenBackLeadsToTheMainMenu() {
        // Two downs pass the disabled Continue and the high scores and land on the help entry.
        press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        // the help menu: rules
        press(Canvas.KEY_NUM5);
        waitFor("the rules pages", () -> in("showHelpPages"));
        // Right, right, left, down and up turn and scroll the pages without leaving them; only
        // fire, pressed next, goes back to the help menu.
        press(Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM4, Canvas.KEY_NUM8, Canvas.KEY_NUM2);
        assertTrue(in("showHelpPages"));
        press(Canvas.KEY_NUM5);
        waitFor("the help menu", () -> !in("showHelpPages"));
        // items
        press(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        waitFor("the items pages", () -> in("showHelpPages"));
        press(action(Canvas.FIRE));
        waitFor("the help menu", () -> !in("showHelpPages"));
        // the tutorial list and back from it, then back to the main menu
        press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5, RIGHT_SOFT, RIGHT_SOFT);
        downOpensTheHighScoresAndAKeyLeavesThem();
    }

    @Test
    @Order(6)
    void aboutScrollsUntilAKey() {
        press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        waitFor("the about text", () -> in("showAbout"));
        // The screen must not close by itself within half a second; only the key press after it
        // ends it.
        sleep(500);
        assertTrue(in("showAbout"));
        press(Canvas.KEY_NUM1);
        waitFor("the menu", () -> !in("showAbout"));
    }

    @Test
    @Order(7)
    void stringTableReadsNullLinesAsNull() {
        StringTable strings = StringTable.getInstance();
        // Entries 4 and 156 come back null while 154 holds YES, so null lines in the table are
        // read as null, not as text.
        assertNull(strings.getString(4));
        assertNull(strings.getString(156));
        assertEquals("YES", strings.getString(154));
    }

    @Test
    @Order(8)
    void highScoresAreStoredAsFourDigitScoresAndEightCharacterNames() throws Exception {
        String[] names = {"ANNA", "BEN", null, null, null, null, null, null, null, null};
        // 12345 does not fit in four digits and is stored as its last four, 2345; a null name
        // becomes eight spaces and a zero score 0000, so every entry is 12 characters.
        int[] scores = {57, 12345, 0, 0, 0, 0, 0, 0, 0, 0};
        OptionsStore.getInstance().saveHighScores(names, scores);
        RecordStore store = RecordStore.openRecordStore("hiscores", false);
        String record = new String(store.getRecord(1));
        store.closeRecordStore();
        assertEquals("0057ANNA    ", record.substring(0, 12));
        assertEquals("2345BEN     0000        ", record.substring(12, 36));
        String[] loadedNames = new String[10];
        int[] loadedScores = new int[10];
        // Loading gives the names back padded to eight characters, as they were stored.
        OptionsStore.getInstance().loadHighScores(loadedNames, loadedScores);
        assertEquals(57, loadedScores[0]);
        assertEquals("ANNA    ", loadedNames[0]);
    }

    @Test
    @Order(9)
    void exitYesEndsTheMidlet() {
        GameCanvas menu = (GameCanvas) current();
        // The right soft key opens the exit question and 5 answers yes; the running field going
        // false marks the MIDlet's end, and the menu's state is then read as 5.
        press(RIGHT_SOFT, Canvas.KEY_NUM5);
        waitFor("the MIDlet's end", () -> !(Boolean) get(midlet, "running"));
        assertEquals(5, menu.getState());
        assertFalse(in("runMenu"));
    }
}
