package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static unnamed.Phone.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Save and quit in a level, then continue it from the main menu. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SaveGameTest {

    static byte[] saved;

    @BeforeAll
    static void startMidlet() throws Exception {
        start();
    }

    static byte[] saveAndQuit() throws Exception {
        press(LEFT_SOFT, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        waitFor("the main menu", () -> current() instanceof GameCanvas && in("runMenu"));
        RecordStore store = RecordStore.openRecordStore("savegame", false);
        assertEquals(2, store.getNumRecords());
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    /** Picks Continue, the main menu's second entry, and lets the restored level reach its key wait. */
    static void continueSavedGame() {
        press(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        // the save is deleted once it has been read, just before the key wait
        waitFor("the restored level", () -> current() instanceof GameScreen2 && !saveExists());
        sleep(1000);
    }

    static boolean saveExists() {
        String[] stores = RecordStore.listRecordStores();
        return null != stores && Arrays.asList(stores).contains("savegame");
    }

    /** The tiles, then score and lives, then the three item counts of a saved game. */
    static byte[] state(byte[] record) {
        byte[] tiles = Arrays.copyOfRange(record, 5, 5 + 2304);
        int end = 5 + 2304 + 2 * 2304;
        byte[] rest = Arrays.copyOfRange(record, end, end + 5);
        byte[] items = Arrays.copyOfRange(record, record.length - 3, record.length);
        byte[] state = Arrays.copyOf(tiles, 2304 + 5 + 3);
        System.arraycopy(rest, 0, state, 2304, 5);
        System.arraycopy(items, 0, state, 2309, 3);
        return state;
    }

    @Test
    @Order(1)
    void saveAndQuitWritesTheWholeLevelAndReturnsToTheMenu() throws Exception {
        GameScreen2 game = startLevel(2);
        // a bomb pickup
        walk(2, 1);
        saved = saveAndQuit();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
        assertEquals(9, in.readShort());
        assertFalse(in.readBoolean());
        assertEquals(24, in.readByte());
        assertEquals(11, in.readByte());
        byte[] tiles = new byte[2304];
        in.readFully(tiles);
        assertArrayEquals((byte[]) get(game, "tiles"), tiles);
        assertEquals(1, saved[saved.length - 3]);
    }

    @Test
    @Order(2)
    void continueRestoresTheSavedGameWaitsForAKeyAndDeletesTheSave() throws Exception {
        // Continue, the second entry, is enabled now
        continueSavedGame();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
        in.skipBytes(5 + 3 * 2304);
        assertEquals(in.readInt(), num("score"));
        assertEquals(in.readByte(), num("lives"));
        assertEquals(in.readShort(), num("timeLimit") - num("timeUsed"));
        assertEquals(9, num("level"));
        assertEquals(2, num("playerX"));
        assertEquals(1, ((int[]) get(current(), "itemCounts"))[1]);
        assertFalse(saveExists());
        // saved again at once, the game holds what it was given
        press(Canvas.KEY_NUM0);
        assertArrayEquals(state(saved), state(saveAndQuit()));
    }

    @Test
    @Order(3)
    void continueIsDisabledOnceItsSaveIsUsed() {
        continueSavedGame();
        press(Canvas.KEY_NUM0);
        quitGame();
        press(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        waitFor("the high-score table", () -> in("showHighScores"));
    }
}
