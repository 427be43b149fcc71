package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static unnamed.Phone.*;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** New game from the level list: the levels that are open, and the progress that opens more. */
class GameLevelsTest {

    @BeforeAll
    static void startMidlet() throws Exception {
        start();
    }

    @Test
    void finishingAnOpenLevelStartsTheNextWhichOpensInTheListFromThenOn() throws Exception {
        // the first down skips the closed levels 2 to 4
        startLevel(1);
        assertEquals(5, num("level"));
        assertEquals(false, get(current(), "tutorialMode"));
        walk(1, 6, 7, 6, 7, 7, 8, 7, 8, 8, 8, 5, 14, 5, 14, 8, 13, 8, 13, 1, 7, 1, 20, 1, 20, 8);
        waitFor("the next level", () -> 6 == num("level"));
        RecordStore store = RecordStore.openRecordStore("options", false);
        byte[] options = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(1, options[5]);
        assertEquals(0, options[6]);
        // quit, then down three times: 5, 6, then 9 past the closed 7 and 8
        enter();
        quitGame();
        startLevel(3);
        assertEquals(9, num("level"));
    }
}
