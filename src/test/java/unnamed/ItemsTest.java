/*
 * Plays tutorial levels 9 and 10 and checks what each item does to the cave's tiles, the item
 * counts and the digger. The tests run in Order on one game: the first reaches level 9 through the
 * help menu, the next three build on where the digger and the diamonds were left, and the last
 * quits and starts level 10. The tile and items helpers read the current screen's tiles and
 * itemCounts arrays by reflection.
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

/** The digger's items, in the two tutorial levels that teach them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ItemsTest {

    @BeforeAll
    static void startMidlet() throws Exception {
        start();
    }

    /**
     * The cave is stored row by row, 48 cells to a row, so cell (x, y) is at index y * 48 + x; (2,
     * 2), for example, is index 98.
     */
    static byte tile(int x, int y) {
        return ((byte[]) get(current(), "tiles"))[y * 48 + x];
    }

    static int items(int item) {
        return ((int[]) get(current(), "itemCounts"))[item];
    }

    @Test
    @Order(1)
    void kickRollsABoulderIntoTheButterflyWhichTurnsIntoDiamonds() {
        // the help menu's tutorial entry, level 9
        press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        pickLevel(8);
        assertEquals(9, num("level"));
        walk(2, 1, 1, 1, 1, 2);
        assertEquals(1, items(1));
        // The digger stands at (1, 2), so the step right aims the item at (2, 2); that cell being
        // empty afterwards shows the boulder was moved away.
        use(Canvas.KEY_NUM1, Canvas.KEY_NUM6);
        assertEquals(0, tile(2, 2));
        // Row 2 from column 3 to 15 is scanned for tile 18 until exactly three are found there.
        waitFor("the diamonds", () -> {
            int diamonds = 0;
            for (int x = 3; x < 16; x++) {
                diamonds += 18 == tile(x, 2) ? 1 : 0;
            }
            return diamonds == 3;
        });
    }

    @Test
    @Order(2)
    void grabTakesADiamondWithoutMoving() {
        int x = 3;
        // Scans right along row 2 from column 3 for the first diamond, so x ends on the cell
        // beside it and the grab to the right needs no step.
        while (18 != tile(x + 1, 2)) {
            x++;
        }
        walk(x, 2);
        // on a busy machine the digger may take a step past x before the key is released
        int collected = num("collectedCount"), at = num("playerX");
        use(Canvas.KEY_NUM5, Canvas.KEY_NUM6);
        assertEquals(collected + 1, num("collectedCount"));
        assertEquals(at, num("playerX"));
    }

    @Test
    @Order(3)
    void aBombFallsAndBlowsUpTheVaultWall() {
        walk(1, 2, 1, 4);
        use(Canvas.KEY_NUM3, Canvas.KEY_NUM6);
        assertEquals(0, items(1));
        waitFor("the blast", () -> 2 != tile(3, 7));
        assertTrue((Boolean) get(current(), "playerAlive"));
    }

    @Test
    @Order(4)
    void theItemsMenuPicksAnItemByItsKey() {
        press(Canvas.KEY_POUND);
        waitFor("the items menu", () -> in("showItemsMenu"));
        press(Canvas.KEY_NUM1);
        waitFor("play", () -> !in("showItemsMenu"));
        assertEquals(0, num("selectedAction"));
        // The right soft key both opens the items menu and closes it, leaving selectedAction at
        // -1, where picking by key 1 had set it to 0.
        press(RIGHT_SOFT);
        waitFor("the items menu", () -> in("showItemsMenu"));
        press(RIGHT_SOFT);
        waitFor("play", () -> !in("showItemsMenu"));
        assertEquals(-1, num("selectedAction"));
    }

    @Test
    @Order(5)
    void smashBlowsUpABoulderAndRotateTurnsTheCave() {
        quitGame();
        startTutorial(10);
        walk(4, 1);
        assertEquals(1, items(3));
        assertEquals(1, items(4));
        walk(1, 1, 1, 3);
        use(Canvas.KEY_NUM7, Canvas.KEY_NUM6);
        assertEquals(0, items(3));
        waitFor("the boulder gone", () -> 0 == tile(2, 3));
        use(Canvas.KEY_NUM9, Canvas.KEY_NUM6);
        // The turn is detected by mapWidth becoming 7; the height must then read 16, and the
        // rotate item is spent.
        waitFor("the turn", () -> 7 == num("mapWidth"));
        assertEquals(16, num("mapHeight"));
        assertEquals(0, items(4));
    }
}
