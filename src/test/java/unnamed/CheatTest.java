package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The secret level: a key sequence typed on the main menu. */
class CheatTest {

    @BeforeAll
    static void startMidlet() throws Exception {
        start();
    }

    @Test
    void typingTheSequenceStartsLevel240AndItsFiveIsNotAPick() {
        GameCanvas menu = (GameCanvas) current();
        // 2 moves the selection up onto Exit: the 5 after it must not pick it
        press(Canvas.KEY_NUM7, Canvas.KEY_NUM6, Canvas.KEY_NUM2, Canvas.KEY_NUM5);
        assertFalse(in("runChoiceMenu"));
        press(Canvas.KEY_NUM3, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM3);
        waitFor("the game", () -> current() instanceof GameScreen2);
        assertEquals(0xF000, menu.getState());
        assertEquals(240, get(current(), "level"));
    }
}
