/*
 * Runs the cave's update directly on GameScreen2 objects that are never shown. cave builds a fresh
 * game, marks it running and loads a level; tick calls updatePhysics the given number of times;
 * put writes a cell and marks its neighbours dirty. Every test calls cave first, so no cave state
 * passes from one test to another, and only the MIDlet started in startMidlet is shared.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.Phone.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The cave's rules, run by the game's own update on tutorial caves that are not on screen. */
class RulesTest {

    GameScreen2 game;

    @BeforeAll
    static void startMidlet() throws Exception {
        start();
    }

    void cave(int level) {
        cave(level, true);
    }

    void cave(int level, boolean tutorial) {
        game = new GameScreen2();
        set(game, "running", true);
        call(game, "loadLevel", level, tutorial);
    }

    void tick(int times) {
        for (int i = 0; i < times; i++) {
            call(game, "updatePhysics", true);
        }
    }

    /**
     * Same layout as the game's: 48 cells to a row, so (x, y) is at y * 48 + x.
     */
    byte tile(int x, int y) {
        return ((byte[]) get(game, "tiles"))[y * 48 + x];
    }

    void put(int x, int y, int tile) {
        call(game, "setTile", y * 48 + x, (byte) tile);
        call(game, "markNeighborsDirty", y * 48 + x);
    }

    @Test
    void bouldersFallAndRollOffEachOther() {
        // five boulders over a pit: three fall, one of them lands on the stack and rolls off
        cave(2);
        // Twenty ticks let the boulders settle: row 4 from column 9 to 13 ends holding tile 1 and
        // row 2 above it empty.
        tick(20);
        for (int x = 9; x <= 13; x++) {
            assertEquals(1, tile(x, 4));
            assertEquals(0, tile(x, 2));
        }
    }

    @Test
    void aBoulderThroughAnActiveMagicWallBecomesADiamond() {
        cave(7);
        // Emptying (5, 2) lets what rests on it drop; six ticks later (5, 5) holds tile 18 and the
        // magic wall reads as active.
        put(5, 2, 0);
        tick(6);
        assertEquals(18, tile(5, 5));
        assertTrue((Boolean) get(game, "magicWallActive"));
    }

    @Test
    void amoebaThatCannotGrowTurnsIntoDiamonds() {
        cave(6);
        // shut the gap, and let it grow fast
        put(14, 3, 17);
        set(game, "timeUsed", 20);
        // After 300 ticks the closed-in amoeba must be gone, with amoebaCount at 0 and row 6 from
        // column 10 to 17 all tile 18.
        tick(300);
        assertEquals(0, get(game, "amoebaCount"));
        for (int x = 10; x <= 17; x++) {
            assertEquals(18, tile(x, 6));
        }
    }

    @Test
    void aGrowingWallFillsTheSpaceBesideIt() {
        cave(8);
        put(2, 3, 0);
        put(3, 3, 0);
        tick(3);
        assertEquals(37, tile(2, 3));
        assertEquals(37, tile(3, 3));
    }

    @Test
    void everyTwoHundredPointsGiveALife() {
        cave(1);
        set(game, "lives", 2);
        set(game, "score", 195);
        // One gem takes the score from 195 to 205, past 200, for one life; the next gem stays
        // short of the next 200, so lives stay at 3.
        call(game, "updateBonusLife");
        call(game, "addGem");
        assertEquals(205, get(game, "score"));
        assertEquals(3, get(game, "lives"));
        call(game, "addGem");
        assertEquals(3, get(game, "lives"));
    }

    @Test
    void everyCaveOfBothFilesLoadsWithOneDiggerAndOneExit() {
        // Levels 1 to 16 and 240 load from the game caves, and 1 to 10 also from the tutorial
        // caves; each must hold exactly one tile 42, the digger, and one tile 34, the exit.
        int[] levels = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 240};
        for (int level : levels) {
            for (boolean tutorial : new boolean[] {false, true}) {
                if (tutorial && level > 10) {
                    continue;
                }
                cave(level, tutorial);
                int diggers = 0, exits = 0;
                for (byte tile : (byte[]) get(game, "tiles")) {
                    diggers += 42 == tile ? 1 : 0;
                    exits += 34 == tile ? 1 : 0;
                }
                assertEquals(1, diggers, "digger in level " + level);
                assertEquals(1, exits, "exit in level " + level);
            }
        }
    }
}
