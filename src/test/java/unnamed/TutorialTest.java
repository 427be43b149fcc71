/*
 * Plays the tutorial from the menu through the phone helpers, pressing keys and reading or setting
 * fields of the current screen. The tests run in order and share one running midlet, so each one
 * starts where the last one stopped: entering the first level, clearing it, then losing every life
 * to the clock.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The tutorial, chosen from the menu and played with the keys. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TutorialTest {

    /**
     * Started once, because later tests depend on the state earlier ones leave behind.
     */
    @BeforeAll
    static void startMidlet() throws Exception {
        start();
    }

    @Test
    @Order(1)
    void aTutorialLevelWaitsOnItsHintThenTheDiggerEntersAtAVisiblePace() {
        // The key sequence that leads from the menu into the tutorial.
        press(Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM5, Canvas.KEY_NUM5);
        waitFor("the level", () -> current() instanceof GameScreen2);
        assertEquals(true, get(current(), "tutorialMode"));
        assertEquals(1, num("level"));
        sleep(3500);
        // Still three lives after the wait shows the level is held on its hint.
        assertEquals(3, num("lives"));
        press(Canvas.KEY_NUM0);
        long keyTime = System.currentTimeMillis();
        // The drop from 3 to 2 lives marks the digger's entry.
        until("the digger", () -> 2 == num("lives"), 5000);
        // the entrance's 19 frames of 66 ms
        assertTrue(System.currentTimeMillis() - keyTime > 1000);
    }

    @Test
    @Order(2)
    void diamondsScoreTheExitOpensAndEndsTheLevelWithTheTimeBonus() {
        walk(5, 1);
        assertEquals(10, num("score"));
        walk(10, 1, 10, 2, 3, 2, 3, 3, 3, 5, 2, 5, 10, 5, 10, 6);
        assertEquals(50, num("score"));
        assertEquals(true, get(current(), "exitOpen"));
        walk(13, 6);
        waitFor("the next level", () -> 2 == num("level"));
        // the time left, about 90 of 100 units, was added at the exit
        assertTrue(num("score") > 130);
        assertEquals(3, num("lives"));
    }

    @Test
    @Order(3)
    void runningOutOfTimeCostsALifeAndTheThirdLossEndsTheGame() {
        enter();
        // Each pass forces a timeout by setting the time used to the limit, taking lives from 2 to
        // 1 and then 0.
        for (int lives = 2; lives > 0; lives--) {
            assertEquals(lives, num("lives"));
            set(current(), "timeUsed", num("timeLimit"));
            enter();
        }
        assertEquals(0, num("lives"));
        set(current(), "timeUsed", num("timeLimit"));
        waitFor("the menu", () -> current() instanceof GameCanvas, 10000);
    }
}
