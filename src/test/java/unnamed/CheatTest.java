/*
 * Starts the secret cave by typing a key sequence on the main menu, then plays that cave to its
 * exit with the Phone helpers, which press keys, walk the digger and read private fields by
 * reflection. The two tests share one MIDlet and run in Order, so the second takes over the game
 * screen that the first left at its title.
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

/** The secret level: a key sequence typed on the main menu starts it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CheatTest {

    @BeforeAll
    static void startMidlet() throws Exception {
        start();
    }

    @Test
    @Order(1)
    void typingTheSequenceStartsLevel240AndItsFiveIsNotAPick() {
        GameCanvas menu = (GameCanvas) current();
        // 2 moves the selection up onto Exit: the 5 after it must not pick it
        press(Canvas.KEY_NUM7, Canvas.KEY_NUM6, Canvas.KEY_NUM2, Canvas.KEY_NUM5);
        // The check falls between the two halves of the sequence: had the 5 acted as fire on Exit,
        // the exit question's choice menu would already be running.
        assertFalse(in("runChoiceMenu"));
        press(Canvas.KEY_NUM3, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM3);
        waitFor("the game", () -> current() instanceof GameScreen2);
        // The menu canvas was kept before the game took the display, so its state can still be
        // read once the game screen is current.
        assertEquals(0xF000, menu.getState());
        assertEquals(240, get(current(), "level"));
    }

    @Test
    @Order(2)
    void finishingTheSecretLevelReturnsToTheMenuWithoutANameEntry() {
        GameScreen2 game = enter();
        walk(18, 1, 18, 2, 1, 2, 1, 3, 18, 3, 18, 4, 1, 4, 1, 5, 18, 5);
        waitFor("the lives bonus", () -> (Boolean) get(game, "bonusPhase"));
        // Fifteen seconds leave room for the lives bonus to be counted out; reaching the main menu
        // with no name entry shows the secret cave skips the high-score step.
        waitFor("the main menu", () -> current() instanceof GameCanvas && in("runMenu"), 15000);
        assertFalse(in("enterName"));
        assertTrue(game.getScore() > 200);
    }
}
