package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** High scores after a game: the name entry, the sorted table and its store. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HighScoreTest {

    @BeforeAll
    static void startMidlet() throws Exception {
        start();
        String[] names = new String[10];
        int[] scores = new int[10];
        for (int i = 0; i < 10; i++) {
            names[i] = "P" + i;
            scores[i] = 1000 - 100 * i;
        }
        OptionsStore.getInstance().saveHighScores(names, scores);
    }

    static String table() throws Exception {
        RecordStore store = RecordStore.openRecordStore("hiscores", false);
        String table = new String(store.getRecord(1));
        store.closeRecordStore();
        return table;
    }

    @Test
    @Order(1)
    void afterTheLastLevelLivesTurnIntoPointsAndAHighScoreAsksForAName() throws Exception {
        GameScreen2 game = startLevel(3);
        assertEquals(13, num("level"));
        // this cave stands in for the last level, so that reaching its exit ends the game
        set(game, "level", 16);
        walk(1, 2, 18, 2, 18, 5, 6, 5, 6, 6, 2, 6, 19, 6, 19, 7, 20, 7);
        waitFor("the lives bonus", () -> (Boolean) get(game, "bonusPhase"));
        waitFor("the name entry", () -> in("enterName"));
        int score = game.getScore();
        // 200 for each life left, on top of the 80 for diamonds and the time bonus
        assertTrue(score > 680);
        // A, B, erase, then B up to the eighth letter, where the cursor jumps to OK
        press(Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM6);
        for (int i = 0; i < 8; i++) {
            press(Canvas.KEY_NUM5);
        }
        waitFor("the table", () -> in("showHighScores"));
        press(Canvas.KEY_NUM1);
        waitFor("the main menu", () -> in("runMenu"));
        String table = table();
        assertTrue(table.contains(String.format("%04dABBBBBBB", score)));
        for (int i = 1; i < 10; i++) {
            assertTrue(Integer.parseInt(table.substring(12 * i - 12, 12 * i - 8)) > Integer.parseInt(table.substring(12 * i, 12 * i + 4)));
        }
        // the old tenth entry has dropped out
        assertEquals("0200P8      ", table.substring(108, 120));
    }

    @Test
    @Order(2)
    void aScoreTiedWithTheTenthGoesStraightToTheMenu() throws Exception {
        String before = table();
        startLevel(0);
        set(current(), "score", 200);
        for (int lives = 2; lives > 0; lives--) {
            set(current(), "timeUsed", num("timeLimit"));
            enter();
        }
        set(current(), "timeUsed", num("timeLimit"));
        waitFor("the main menu", () -> current() instanceof GameCanvas && in("runMenu"), 10000);
        assertFalse(in("enterName"));
        assertEquals(before, table());
    }
}
