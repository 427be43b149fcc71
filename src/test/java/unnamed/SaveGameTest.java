package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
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

    static byte[] savedTiles = new byte[2304];
    static int savedTimeLeft;

    @BeforeAll
    static void startMidlet() throws Exception {
        start();
    }

    @Test
    @Order(1)
    void saveAndQuitWritesEveryTileAndReturnsToTheMenu() throws Exception {
        GameScreen2 game = startTutorial(1);
        walk(5, 1);
        press(LEFT_SOFT, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        waitFor("the main menu", () -> current() instanceof GameCanvas && in("runMenu"));
        RecordStore store = RecordStore.openRecordStore("savegame", false);
        assertEquals(2, store.getNumRecords());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(1, in.readShort());
        assertTrue(in.readBoolean());
        assertEquals(16, in.readByte());
        assertEquals(8, in.readByte());
        in.readFully(savedTiles);
        assertArrayEquals((byte[]) get(game, "tiles"), savedTiles);
        in.skipBytes(2 * 2304);
        assertEquals(10, in.readInt());
        assertEquals(2, in.readByte());
        savedTimeLeft = in.readShort();
    }

    @Test
    @Order(2)
    void continueRestoresTheSavedLevelWaitsForAKeyAndDeletesTheSave() throws Exception {
        // Continue, the second entry, is enabled now
        press(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        waitFor("the level", () -> current() instanceof GameScreen2 && 0 != num("level"));
        sleep(1000);
        assertEquals(1, num("level"));
        assertEquals(true, get(current(), "tutorialMode"));
        assertArrayEquals(savedTiles, (byte[]) get(current(), "tiles"));
        assertEquals(10, num("score"));
        assertEquals(2, num("lives"));
        assertEquals(savedTimeLeft, num("gemsNeeded") - num("gemsCollected"));
        assertEquals(5, num("playerX"));
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("savegame"));
        press(Canvas.KEY_NUM0);
        walk(6, 1);
    }
}
