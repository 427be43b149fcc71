/*
 * Opens the in-game menu with the left soft key during tutorial level 1 and checks resume, look
 * around, retry, quit and the quit question's answers. The five tests run in Order on one game,
 * and each but the last leaves it in play for the next. The digger's column 3 from the first test
 * is checked again in the second, and the last test ends the game.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The menu that the left soft key opens during play. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InGameMenuTest {

    @BeforeAll
    static void startLevel() throws Exception {
        start();
        startTutorial(1);
    }

    @Test
    @Order(1)
    void resumeCarriesOnPlaying() {
        press(LEFT_SOFT);
        waitFor("the in-game menu", () -> in("showMainMenu"));
        press(Canvas.KEY_NUM5);
        waitFor("play", () -> !in("showMainMenu"));
        walk(3, 1);
        assertEquals(3, num("playerX"));
    }

    @Test
    @Order(2)
    void lookAroundScrollsWithTheArrowsUntilFire() {
        press(LEFT_SOFT, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        waitFor("look around", () -> (Boolean) get(current(), "scrolling"));
        int cameraX = num("cameraX");
        press(action(Canvas.RIGHT));
        // One right press moves the camera by at least 8 while the digger stays at column 3, so in
        // this mode the arrows scroll the view and do not walk.
        assertTrue(num("cameraX") >= cameraX + 8);
        assertEquals(3, num("playerX"));
        press(Canvas.KEY_NUM5);
        waitFor("play", () -> !(Boolean) get(current(), "scrolling"));
    }

    @Test
    @Order(3)
    void aStarPressDuringPlayDoesNotAnswerTheQuitQuestion() {
        press(Canvas.KEY_STAR);
        press(LEFT_SOFT, Canvas.KEY_NUM2, Canvas.KEY_NUM5);
        waitFor("the quit question", () -> in("showConfirmMenu"));
        // The half second gives the star press made during play time to be taken as an answer; the
        // question must still be up after it.
        sleep(500);
        assertTrue(in("showConfirmMenu"));
        // no, then the right soft key resumes
        press(RIGHT_SOFT);
        waitFor("the in-game menu", () -> !in("showConfirmMenu"));
        assertTrue(in("showMainMenu"));
        press(RIGHT_SOFT);
        waitFor("play", () -> !in("showMainMenu"));
    }

    @Test
    @Order(4)
    void retryExplodesTheDiggerAndCostsALife() {
        press(LEFT_SOFT, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        waitFor("the explosion", () -> !(Boolean) get(current(), "playerAlive"));
        // enter keeps passing the restarted level's title and hint until lives drop, which is when
        // the digger enters, so the count of 1 is read after that entry.
        enter();
        assertEquals(1, num("lives"));
    }

    @Test
    @Order(5)
    void quitAsksThenEndsTheGame() {
        press(LEFT_SOFT, Canvas.KEY_NUM2, Canvas.KEY_NUM5);
        waitFor("the quit question", () -> in("showConfirmMenu"));
        press(Canvas.KEY_NUM5);
        waitFor("the main menu", () -> current() instanceof GameCanvas && in("runMenu"));
        assertFalse(in("enterName"));
    }
}
