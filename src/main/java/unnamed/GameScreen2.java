/*
 * Runs a tile-based cave game on a 120 by 160 canvas. run, on its own thread, loops over levels:
 * it loads each cave from a bundled resource into a grid with a row stride of 48, plays an
 * entrance sequence, then calls updateFrame about every 66 ms until the player reaches the exit or
 * the level ends after a death or a menu choice. Key callbacks on the UI thread only set volatile
 * flags, which the game thread polls and clears. Cell contents live in tiles and tileStates, and
 * updatePhysics simulates only the cells flagged in the dirtyBits bitset. startGame must run
 * before start, and saveGame and loadGame share one record layout in the savegame record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import net.norvalix.boulderdash.BoulderDashMIDlet;

public final class GameScreen2 extends Canvas implements GameScreen, Runnable {
    /**
     * Animation frame count per tile code, indexed by the code itself. drawMap adds frame % count
     * to any code with a nonzero entry, so tile 4 at frame 10 is drawn as 4 + 10 % 4 = 6; entry 26
     * is also read separately for the active magic wall.
     */
    private static final byte[] frameCounts = {0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 4,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Used only to halve the frame rate of the emphasis loop after the exit: even frames record
     * when drawing began and how long it took, and odd frames sleep for that long. resetLevelState
     * zeroes both.
     */
    private long stepStartMillis;
    private long elapsedMillis;
    /**
     * Static so that the static label arrays below can be filled from it during class
     * initialisation; every label is fetched by a numeric id.
     */
    private static StringTable texts = StringTable.getInstance();
    /**
     * Pause-menu entries. Their order matters, because showMainMenu acts on the chosen index 0 to
     * 4 in a switch.
     */
    private static final String[] menuLabels = {texts.getString(1), texts.getString(2), texts.getString(3),
            texts.getString(5), texts.getString(6)};

    /**
     * Four message lines per tutorial level, read as levelInfo[level - 1], so tutorial levels run
     * from 1 to 10. The tutorial intro box draws the lines in order and stops at the first null
     * one.
     */
    private static final String[][] levelInfo = {
            {texts.getString(87), texts.getString(88), texts.getString(89), texts.getString(90)},
            {texts.getString(91), texts.getString(92), texts.getString(93), texts.getString(94)},
            {texts.getString(95), texts.getString(96), texts.getString(97), texts.getString(98)},
            {texts.getString(99), texts.getString(100), texts.getString(101), texts.getString(102)},
            {texts.getString(103), texts.getString(104), texts.getString(105), texts.getString(106)},
            {texts.getString(107), texts.getString(108), texts.getString(109), texts.getString(110)},
            {texts.getString(111), texts.getString(112), texts.getString(113), texts.getString(114)},
            {texts.getString(115), texts.getString(116), texts.getString(117), texts.getString(118)},
            {texts.getString(119), texts.getString(120), texts.getString(121), texts.getString(122)},
            {texts.getString(123), texts.getString(124), texts.getString(125), texts.getString(126)}};

    /**
     * Tile drawn over the player's start cell on each entrance frame, indexed by frame, which
     * paint advances once per repaint. 17 and 34 alternate in pairs, and reaching 42 at index 19
     * places the player and ends the entrance.
     */
    private final byte[] entranceTiles = {17, 17, 34, 34, 17, 17, 34, 34, 17, 17, 34, 34, 17, 17, 34, 34, 9, 10, 11, 42, 42, 42};
    /**
     * Offsets for tile 18: for 15 of every 18 frames it is drawn unchanged, and the last three
     * frames draw 19, 20 and 21.
     */
    private final byte[] gemFrames = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3};
    /**
     * An open exit alternates between tiles 35 and 36 every two frames; a closed exit is drawn as
     * plain 34.
     */
    private final byte[] exitFrames = new byte[] {0x23, 0x23, 0x24, 0x24};
    private boolean gameOver;
    private boolean levelEnded;
    private boolean running = false;
    private boolean playerAlive;
    private MIDlet midlet;
    private Display display;
    /**
     * release clears this from another thread. run's loops continue only while the running thread
     * is still the one stored here, so clearing it stops them at their next check.
     */
    private volatile Thread gameThread = null;
    /**
     * Advanced only in paint, so it counts completed repaints. Animation phases, blinking and the
     * entrance sequence all key off it.
     */
    private int frame;
    /**
     * Pixel position of the view's top-left corner over the map. Negative values mean the view
     * extends past the map's left or top edge; drawBackground fills that margin separately.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Set only while lives are converted to points after the final level; drawHud then shows the
     * bonus text and keeps the lives counter visible.
     */
    private boolean bonusPhase;
    private int level;
    private boolean tutorialMode;
    private int playerX;
    private int playerY;
    /**
     * Current step direction, using the same codes as directionOffsets: 0 none, 1 up, 2 right, 3
     * down, 4 left.
     */
    private short moveDirection;
    private boolean playerMoved;
    private boolean playerPushed;
    /**
     * Frames left to show an action sprite. Kicks and pushes set it to 2 and smashes to 4, and
     * updateFrame counts it down.
     */
    private int flashTimer;
    private boolean sleepy;
    private boolean toggleState;
    private int animStep;
    /**
     * -1 means no action; any other value is an index into itemCounts. 2 is the grab mode, which
     * collects or pushes without stepping; the other values trigger a kick, bomb, smash or
     * rotation in movePlayer.
     */
    private int selectedAction;
    /**
     * True while grab mode was chosen on purpose, through fire or the items menu. It stops
     * movePlayer from walking, so direction keys only collect or push.
     */
    private boolean actionHeld;
    private int score;
    private int lives;
    /**
     * Counts down 32 frames once the player is dead or time has run out, then sets levelEnded so
     * that run leaves the play loop.
     */
    private int idleTimer;
    private boolean scrolling;
    private boolean scrollRequested;
    private boolean skipRequested;
    private boolean pauseRequested;
    private int pendingTile;
    private int backgroundColor;
    /**
     * When set, the first level pass restores the save instead of loading the cave; run clears it.
     */
    private boolean resumeFromSave;
    private int timeIconX;
    private int timeIconY;
    private int timeTextX;
    private int timeTextY;
    private int scoreTextX;
    private int scoreTextY;
    private int livesIconX;
    private int livesIconY;
    private int livesTextX;
    private int livesTextY;
    private int gemIconX;
    private int gemIconY;
    private int gemTextX;
    private int gemTextY;
    /**
     * settings.data holds one flag per level, which saveProgress sets.
     */
    private OptionsStore settings = OptionsStore.getInstance();
    private volatile boolean upPressed;
    private volatile boolean downPressed;
    private volatile boolean leftPressed;
    private volatile boolean rightPressed;
    private volatile boolean firePressed;
    private volatile boolean softLeftPressed;
    private volatile boolean softRightPressed;
    private volatile boolean key0Pressed;
    private volatile boolean key1Pressed;
    private volatile boolean key2Pressed;
    private volatile boolean key3Pressed;
    private volatile boolean key4Pressed;
    private volatile boolean key5Pressed;
    private volatile boolean key6Pressed;
    private volatile boolean key7Pressed;
    private volatile boolean key8Pressed;
    private volatile boolean key9Pressed;
    private volatile boolean starPressed;
    private volatile boolean hashPressed;
    private boolean lastMoveDown;
    private boolean sideKeyHeld;
    /**
     * 128 values read from /misc/sinlut.dat in startGame. sinFixed and cosFixed mask their index
     * with 255, and roundFixed treats the products as having 16 fraction bits.
     */
    private static final int[] sinTable = new int[128];
    /**
     * Held by paint and by the game thread's frame drawing, so that a flush does not interleave
     * with a half-drawn frame.
     */
    private static final Object drawLock = new Object();
    private byte gemTile;
    private byte magicWallTile;
    private byte exitTile;

    private final String[] optionLabels = {texts.getString(81), texts.getString(83), texts.getString(84),
            texts.getString(82), texts.getString(85), texts.getString(86)};
    /**
     * Maps an items-menu row, minus one, to its itemCounts slot. It is the identity, so row r uses
     * itemCounts[r - 1].
     */
    private final int[] optionIndexMap = {0, 1, 2, 3, 4};
    /**
     * Number drawn beside each items-menu row. Rows 1 to 5 show 1, 3, 5, 7 and 9, the keys
     * movePlayer uses to pick items 0 to 4; row 0 gets no number.
     */
    private final char[] optionPrefixes = {0, 1, 3, 5, 7, 9};
    /**
     * Single-bit masks for the 16 bits of a short. Bit 15 has to be written as -32768 because
     * short is signed.
     */
    private static final short[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, -32768};

    private final Random random = new Random();
    private int mapWidth;
    private int mapHeight;
    private int mapEnd;
    /**
     * 48 by 48 cells. A cell's index is row * 48 + column whatever the cave's real width, so code
     * steps between rows by adding or subtracting 48.
     */
    private byte[] tiles = new byte[2304];
    /**
     * Spare buffers. rotateMap fills them and then swaps them with tiles and tileStates, so a
     * rotation allocates nothing.
     */
    private byte[] tilesBackup = new byte[2304];
    private short[] tileStates = new short[2304];
    private short[] tileStatesBackup = new short[2304];
    /**
     * One bit per cell, 16 cells per short: index >> 4 picks the word and index & 15 the bit, so
     * cell 100 is bit 4 of word 6.
     */
    private short[] dirtyBits = new short[2320];
    /**
     * Index offset for each direction code: 1 up is -48, 2 right is +1, 3 down is +48, 4 left is
     * -1. Entry 0 means no move.
     */
    private final int[] directionOffsets = {0, -48, 1, 48, -1};

    private int timeLimit;
    private int timeUsed;
    private int gemGoal;
    private int gemValue;
    private int bonusValue;
    /**
     * Counts down once every 8 counted physics ticks while magicWallActive. At zero the wall
     * stops, and an object that later lands on the inactive wall with no time left vanishes.
     */
    private int magicWallTime;
    /**
     * Once timeUsed reaches this value, updateAmoeba raises the growth chance per tick from 4 in
     * 128 to 6 in 8.
     */
    private int slowThreshold;
    private int amoebaCount;
    private int amoebaMaxCells;
    /**
     * Cell index of every tile-22 cell, in the order collected or grown; amoebaCount is the live
     * length.
     */
    private final short[] amoebaCells = new short[529];

    private int amoebaIndex;
    /**
     * Set when an explosion hits a tile-22 cell or the map is rotated, so that updateAmoeba
     * rebuilds the cell list before its next step.
     */
    private boolean amoebaDirty;

    private int tickCount;
    /**
     * Set to 24 when a bonus life is awarded. drawHud hides the lives counter whenever bit 4 is
     * set, and each drawMap call lowers the count by one through updateEffects.
     */
    private int emphasisTicks;
    private int collectedCount;
    /**
     * Score at which the next life is given. 0 means not yet scheduled, which updateBonusLife
     * treats as schedule-only.
     */
    private int nextBonusLife;
    private boolean magicWallActive;
    private boolean exitOpen;
    private boolean exitReached;
    /**
     * Set to 4 when the exit opens. drawBackground turns it into a grey level of glow * 64, capped
     * at 255, so the screen flashes white and fades through 192, 128 and 64 over four drawn
     * frames.
     */
    private int glowTicks;

    /**
     * Uses left for each selectable action. Slots 0 and 2 are set to 1 per level and no method
     * here lowers them; slots 1, 3 and 4 are raised by pickups and lowered by use.
     */
    private final int[] itemCounts = new int[5];
    /**
     * Cycles from 1 to 4 across growAmoeba calls, so successive attempts try each neighbour in
     * turn.
     */
    private int neighborIndex;

    /**
     * Generation parameters from caves of version 2 and later. generateTerrain uses them to fill
     * the cells that the cave file leaves as -1.
     */
    private byte backgroundTile = 0;
    private int rngSeed = 0;
    private final byte[] randomTiles = new byte[4];
    private final int[] randomThresholds = new int[4];

    private final byte[] generatedTiles = new byte[2304];

    /**
     * Two-byte state of stepRandom; only rngHigh is used as each cell's roll.
     */
    private byte rngHigh;
    private byte rngLow;

    /**
     * tileIndexMap, tileValueMap and tileLookup together decode a cave-file code:
     * tileLookup[tileIndexMap[code]] is the tile and tileValueMap[code] its starting state. Codes
     * 9 to 16 give two moving tiles with initial directions 1 to 4; code 10, for example, becomes
     * tile 13 heading right (2).
     */
    private static final byte[] tileIndexMap = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 9, 9, 9, 10, 10, 10, 10, 11, 12, 13, 14, 15, 16};

    private static final byte[] tileValueMap = {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 1, 2, 3, 4, 0, 0, 0, 0, 0, 0};

    private final byte[] tileLookup = {0, 8, 17, 2, 1, 18, 26, 34, 42, 13, 4, 22, 31, 32, 33, 37, 39};

    /**
     * Must be called before start. It stores the platform objects, level and mode, makes this
     * canvas current, loads the sine table, and sets the HUD positions and the starting score and
     * lives. A failed table read is only printed.
     */
    public void startGame(MIDlet midlet, Display display, int level, boolean tutorialMode, boolean resumeFromSave) {
        this.midlet = midlet;
        this.display = display;
        this.level = level;
        this.tutorialMode = tutorialMode;
        this.resumeFromSave = resumeFromSave;
        display.setCurrent(this);

        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/misc/sinlut.dat"));

            for (int i = 0; i < sinTable.length; ++i) {
                sinTable[i] = stream.readInt();
            }

            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.timeIconX = 0;
        this.timeIconY = 151;
        this.timeTextX = this.timeIconX + 10 - 1;
        this.timeTextY = this.timeIconY + 1;
        // Right-aligns a four-digit score against the 120-pixel right edge. The gem counter below
        // is likewise placed its two-digit width to the left of its icon.
        this.scoreTextX = 120 - Screen.stringWidth("0000");
        this.scoreTextY = 1;
        this.livesIconX = 0;
        this.livesIconY = 0;
        this.livesTextX = this.livesIconX + 10;
        this.livesTextY = this.livesIconY + 1;
        this.gemIconX = 110;
        this.gemIconY = 151;
        this.gemTextX = this.gemIconX - Screen.stringWidth("00");
        this.gemTextY = this.gemIconY + 1;

        this.score = 0;
        // A new game starts with three lives. run spends one each time the player appears and
        // gives it back when the exit is reached.
        this.lives = 3;
    }

    /**
     * Drops every key flag, so that a press made during a menu, a load or a pause cannot act in
     * the next phase. run and the menus call it at each transition.
     */
    private void clearKeys() {
        this.softRightPressed = this.softLeftPressed = this.upPressed = this.downPressed = this.leftPressed = this.rightPressed = this.firePressed = this.key0Pressed = this.key1Pressed = this.key2Pressed = this.key3Pressed = this.key4Pressed = this.key5Pressed = this.key6Pressed = this.key7Pressed = this.key8Pressed = this.key9Pressed = this.hashPressed = false;
        this.firePressed = this.key5Pressed = this.starPressed = false;
    }

    /**
     * For a normal level below 240, records the level in settings.data[level - 1] and saves. It
     * then loads the cave; loadLevel zeroes nextBonusLife, so updateBonusLife only schedules the
     * first threshold.
     */
    private void saveProgress() {
        if (!this.tutorialMode && this.level < 240) {
            this.settings.data[this.level - 1] = 1;
            this.settings.save();
        }

        this.loadLevel(this.level, this.tutorialMode);
        this.updateBonusLife();
    }

    public void start() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Stops the game thread cooperatively: run's loops test gameThread and running, and sleep
     * returns at once when running is false.
     */
    public void release() {
        this.gameThread = null;
        this.running = false;
    }

    /**
     * Only sets the request. The play loop opens the main menu on its next frame, and
     * resetLevelState or run clears the request.
     */
    public void requestPause(boolean pause) {
        if (pause) {
            this.pauseRequested = true;
        }
    }

    public void keyPressed(int keyCode) {
        this.setKeyState(keyCode, true);
    }

    public void keyReleased(int keyCode) {
        this.setKeyState(keyCode, false);
    }

    /**
     * Codes -21 and -20 set the soft-key flags; digit, star and pound keys are matched by key
     * code, and every other code goes through getGameAction, where FIRE, GAME_C and GAME_D all set
     * firePressed. A digit key code sets only its digit flag, so game code tests pairs such as
     * upPressed or key2Pressed.
     */
    private void setKeyState(int keyCode, boolean pressed) {
        switch (keyCode) {
            case -21:
                this.softLeftPressed = pressed;
                return;
            case -20:
                this.softRightPressed = pressed;
                return;
            case Canvas.KEY_POUND:
                this.hashPressed = pressed;
                return;
            case Canvas.KEY_STAR:
                this.starPressed = pressed;
                return;
            case Canvas.KEY_NUM0:
                this.key0Pressed = pressed;
                return;
            case Canvas.KEY_NUM1:
                this.key1Pressed = pressed;
                return;
            case Canvas.KEY_NUM2:
                this.key2Pressed = pressed;
                return;
            case Canvas.KEY_NUM3:
                this.key3Pressed = pressed;
                return;
            case Canvas.KEY_NUM4:
                this.key4Pressed = pressed;
                return;
            case Canvas.KEY_NUM5:
                this.key5Pressed = pressed;
                return;
            case Canvas.KEY_NUM6:
                this.key6Pressed = pressed;
                return;
            case Canvas.KEY_NUM7:
                this.key7Pressed = pressed;
                return;
            case Canvas.KEY_NUM8:
                this.key8Pressed = pressed;
                return;
            case Canvas.KEY_NUM9:
                this.key9Pressed = pressed;
                return;
            default:
                switch (this.getGameAction(keyCode)) {
                    case Canvas.UP:
                        this.upPressed = pressed;
                        break;
                    case Canvas.LEFT:
                        this.leftPressed = pressed;
                        break;
                    case Canvas.RIGHT:
                        this.rightPressed = pressed;
                        break;
                    case Canvas.DOWN:
                        this.downPressed = pressed;
                        break;
                    case Canvas.FIRE:
                    case Canvas.GAME_C:
                    case Canvas.GAME_D:
                        this.firePressed = pressed;
                }

        }
    }

    /**
     * Game thread body. It first repaints until Screen.currentGraphics is non-null, then loops
     * over levels: each pass either loads the cave with an intro or restores a save, plays frames
     * until the exit or the end of the level, and on exit tallies the remaining time and, after
     * the final level, the lives. On leaving it clears running and wakes threads waiting on
     * BoulderDashMIDlet.lock.
     */
    public void run() {
        Screen.currentGraphics = null;

        while (null == Screen.currentGraphics) {
            this.refreshDisplay();
            Thread.yield();
        }

        this.running = true;
        this.bonusPhase = false;
        this.exitReached = false;
        Thread thread = Thread.currentThread();
        this.gameOver = false;

        while (this.running && thread == this.gameThread && !this.gameOver) {
            // exitReached carries over from the previous pass, so only a finished level advances.
            // After a death it is false and the same level is played again.
            if (this.exitReached) {
                ++this.level;
            }

            this.playerAlive = true;
            this.pendingTile = -1;
            this.selectedAction = -1;
            this.actionHeld = false;
		
			if (! this.resumeFromSave) {
				// Ends the session after tutorial level 10, after normal level 16, or on any odd
				// level above 240. Level 240 itself is played; finishing it steps to 241, which
				// stops here.
				if (this.tutorialMode && this.level > 10 || ! this.tutorialMode && this.level > 16 && this.level < 240 || this.level > 240 && 0 != (this.level & 1)) {
					this.gameOver = true;
					break;
				}

				this.clearKeys();
			
				synchronized(drawLock) {
					Screen.setClip(0, 0, 120, 160);
					Screen.setColor(0xCCFF66);
					Screen.fillRect(0, 0, 120, 160);
					// Tutorial levels show heading 78 above the level line; level 240 and above
					// replaces both with text 151 alone.
					String titleText = this.tutorialMode ? texts.getString(78) : null;
					String levelText = texts.getString(76) + " " + this.level;
					if (this.level >= 240) {
						titleText = texts.getString(151);
						levelText = null;
					}

					Screen.drawTitleScreen(titleText, levelText);
				}

				this.refreshDisplay();
				// Loading and the first memory collection are folded into a title display of at
				// least 1.5 s. If they take longer, the sleep gets a negative duration and returns
				// at once.
				long loadStart = System.currentTimeMillis();
				this.saveProgress();
				this.findPlayer();
				this.collectGarbage();
				this.sleep(1500L - (System.currentTimeMillis() - loadStart));
				// The tutorial box is sized to its widest line. Height starts at 14 for the
				// heading and first line, adds 7 per further line, then 8 of padding; three lines
				// give 36, and a top y of 80 - (36 - 7) / 2 = 66.
				if (this.tutorialMode) {
					this.clearKeys();
					this.updateCamera();
					String heading = texts.getString(80);
					String line1 = levelInfo[this.level - 1][0];
					String line2 = levelInfo[this.level - 1][1];
					String line3 = levelInfo[this.level - 1][2];
					String line4 = levelInfo[this.level - 1][3];
					int headingWidth = Screen.stringWidth(heading);
					int width1 = Screen.stringWidth(line1);
					int width2 = Screen.stringWidth(line2);
					int width3 = Screen.stringWidth(line3);
					int width4 = Screen.stringWidth(line4);
					int boxWidth = width1;
					int boxHeight = 14;
					if (null != line2) {
						boxWidth = boxWidth > width2 ? boxWidth : width2;
						boxHeight += 7;
						if (null != line3) {
							boxWidth = boxWidth > width3 ? boxWidth : width3;
							boxHeight += 7;
							if (null != line4) {
								boxWidth = boxWidth > width4 ? boxWidth : width4;
								boxHeight += 7;
							}
						}
					}

					boxWidth += 8;
					boxHeight += 8;
					synchronized(drawLock) {
						this.drawMap(false, (byte)17);
						this.drawHud();
						int y = 80 - (boxHeight - 7) / 2;
						Screen.drawString(heading, 60 - headingWidth / 2, y, 2);
						y += 10;
						Screen.drawString(line1, 60 - width1 / 2, y, 0);
						y += 7;
						if (null != line2) {
							Screen.drawString(line2, 60 - width2 / 2, y, 0);
							y += 7;
							if (null != line3) {
								Screen.drawString(line3, 60 - width3 / 2, y, 0);
								y += 7;
								if (null != line4) {
									Screen.drawString(line4, 60 - width4 / 2, y, 0);
								}
							}
						}
					}

					this.refreshDisplay();
					this.refreshDisplay();
					this.clearKeys();
					this.updateCamera();

					// The tutorial box stays until the player presses any key.
					while (this.running && !this.anyKeyHeld()) {
						this.refreshDisplay();
						this.sleep(10L);
					}
				}

				this.frame = 0;
				this.pauseRequested = false;
				this.skipRequested = false;
				this.scrollRequested = false;
				this.scrolling = false;
				this.exitReached = false;
				this.clearKeys();
				// During the entrance the start cell holds 17, which physics ignores and
				// explosions skip, so falling objects stop on it and blasts leave it intact.
				int start = this.playerY * 48 + this.playerX;
				this.tiles[start] = 17;

				while (this.running && thread == this.gameThread) {
					long frameStart = System.currentTimeMillis();
					// frame advances once per paint, so the entrance moves one entry per drawn
					// frame. When 42 comes up the player is placed, one life is spent and the
					// entrance ends.
					byte introTile = this.entranceTiles[this.frame];
					if (42 == introTile) {
						this.setTile(start, (byte)42);
						--this.lives;
						break;
					}

					// Physics runs during the entrance without counting time, so the cave settles
					// before play begins.
					this.updatePhysics(false);
					this.updateCamera();
					synchronized(drawLock) {
						this.drawMap(false, introTile);
						this.drawHud();
					}

					this.refreshDisplay();
					// Frames are paced to 66 ms by sleeping for the remainder; a slow frame does
					// not sleep at all.
					this.sleep(66L - (System.currentTimeMillis() - frameStart));
				}
			} else {
				this.resumeFromSave = false;
				this.loadGame();
				this.refreshDisplay();
				this.refreshDisplay();
				this.findPlayer();
				this.updateCamera();
				synchronized(drawLock) {
					this.drawMap(true, (byte)42);
					this.drawHud();
					Screen.drawCenteredString(texts.getString(23), 77, 0);
				}

				this.refreshDisplay();
				this.clearKeys();

				while (this.running && !this.anyKeyHeld()) {
					this.refreshDisplay();
					this.sleep(10L);
				}

				this.pauseRequested = false;
			}

			// Every started level deletes the save, so a save can be resumed only once.
			this.deleteSave();
			this.clearKeys();
			this.levelEnded = false;
			this.pendingTile = -1;
			this.idleTimer = 0;
			this.frame = 0;

			// Play loop. It runs until the exit is reached, the idle countdown sets levelEnded, or
			// the game is stopped.
			while (this.running && thread == this.gameThread && ! this.exitReached && ! this.levelEnded) {
				long frameStart = System.currentTimeMillis();
				if (this.idleTimer > 0) {
					--this.idleTimer;
					if (0 == this.idleTimer) {
						this.levelEnded = true;
					}
				}

				// Soft-right or pound opens the items menu. Soft-left opens the main menu only
				// while the player is alive, but a pause request opens it even after death.
				if (! this.softRightPressed && ! this.hashPressed) {
					if (this.softLeftPressed) {
						this.softLeftPressed = false;
						if (this.playerAlive) {
							this.showMainMenu();
						}
					} else if (this.pauseRequested) {
						this.showMainMenu();
					}
				} else {
					this.hashPressed = false;
					this.softRightPressed = false;
					this.showItemsMenu();
				}

				this.updateFrame();
				this.refreshDisplay();
				this.sleep(66L - (System.currentTimeMillis() - frameStart));
			}

			// Exit tally: each frame turns up to five units of remaining time into one point each,
			// checking for bonus lives. 23 units take frames of 5, 5, 5, 5 and 3.
			if (this.exitReached) {
				this.clearKeys();

				while (this.timeLeft() > 0) {
					long frameStart = System.currentTimeMillis();

					for (int i = 0; i < 5 && this.timeLeft() > 0; ++i) {
						++this.score;
						this.updateBonusLife();
						this.setTimeLeft(this.timeLeft() - 1);
					}

					synchronized(drawLock) {
						this.drawMap(true, (byte)42);
						this.drawHud();
					}

					this.refreshDisplay();
					this.sleep(66L - (System.currentTimeMillis() - frameStart));
				}

				// Keeps drawing until emphasisTicks, which each drawMap lowers through
				// updateEffects, reaches zero. frame changes in paint inside refreshDisplay, so
				// frames alternate between timing a draw and sleeping for that long.
				while (this.emphasisTicks > 0) {
					boolean oddFrame = 0 != (this.frame & 1);
					if (! oddFrame) {
						this.stepStartMillis = System.currentTimeMillis();
					}

					synchronized(drawLock) {
						this.drawMap(true, (byte)42);
						this.drawHud();
					}

					this.refreshDisplay();
					if (! oddFrame) {
						this.elapsedMillis = System.currentTimeMillis() - this.stepStartMillis;
					} else {
						this.sleep(this.elapsedMillis);
					}
				}

				// After the last level of the current mode, the life spent at spawn is refunded
				// and every life is turned into 200 points, one every half second. On any other
				// level only the spawn life is refunded.
				this.sleep(1200L);
				if (! this.tutorialMode && this.level >= 16 && this.level < 240 || this.tutorialMode && this.level >= 10 || this.level >= 240) {
					this.bonusPhase = true;
					++this.lives;

					while (this.lives > 0) {
						this.score += 200;
						--this.lives;
						synchronized(drawLock) {
							this.drawMap(true, (byte)42);
							this.drawHud();
						}

						this.refreshDisplay();
						this.sleep(500L);
					}

					this.sleep(1000L);
				} else {
					++this.lives;
				}
			}
        }

        // Signals waiters on the MIDlet's lock that the session is over.
        this.running = false;
        synchronized(BoulderDashMIDlet.lock) {
            BoulderDashMIDlet.lock.notifyAll();
        }
    }

    /**
     * The game thread draws through Screen between repaints; this method only hands Screen the
     * platform Graphics and calls flush under drawLock. While running is false it shows title text
     * 20. Incrementing frame here makes frame a repaint counter.
     */
    public void paint(Graphics graphics) {
        synchronized(drawLock) {
            Screen.setGraphics(graphics);
            if (! this.running) {
                Screen.drawTitleScreen(texts.getString(20), null);
            }

            Screen.flush();
        }

        ++this.frame;
    }

    /**
     * Blocks the game thread while the canvas is hidden and flags a pause, so the main menu opens
     * on return. repaint followed by serviceRepaints then waits until paint has run.
     */
    private void refreshDisplay() {
        if (! this.isShown()) {
            this.pauseRequested = true;

            while (!this.isShown()) {
                Thread.yield();
            }
        }

        this.repaint();
        this.serviceRepaints();
    }

    /**
     * One play frame: tick the timers, run physics unless the view is scrolling, check that the
     * player cell still holds the player, then move, recentre and draw. Time only counts while the
     * player is alive and time is left.
     */
    private void updateFrame() {
        if (this.flashTimer > 0) {
            --this.flashTimer;
        }

        // sideKeyHeld lets a falling object spare the player in updatePhysics when the last move
        // was down and a side key is held.
        if (! this.leftPressed && ! this.key4Pressed && ! this.rightPressed && ! this.key6Pressed) {
            this.sideKeyHeld = false;
        } else {
            this.sideKeyHeld = true;
        }

        this.animStep++;
        this.animStep &= 3;
        if (! this.scrolling) {
            this.updatePhysics(this.playerAlive && this.timeLeft() > 0);
            this.playerAlive = this.checkPlayerAlive();
        }

        // Dead or out of time: the 32-frame countdown is started once; a timer already running is
        // left alone.
        if (this.playerAlive && this.timeLeft() > 0) {
            if (! this.exitReached) {
                if (! this.scrolling) {
                    this.movePlayer();
                } else {
                    this.animateIdle();
                }
            } else {
                this.playerMoved = false;
            }
        } else {
            this.playerMoved = false;
            if (this.idleTimer == 0) {
                this.idleTimer = 32;
            }
        }

        if (this.exitReached) {
            this.playerMoved = false;
        }

        this.updateCamera();
        if (this.running) {
            synchronized(drawLock) {
                this.drawMap(true, (byte)42);
                this.drawHud();
            }
        }
    }

    /**
     * The player is alive only while the cell at playerX, playerY still holds 42, so an explosion
     * that replaces it counts as a death. With no lives left in reserve, that is game over.
     */
    private boolean checkPlayerAlive() {
        // tile 42 is the player
        if (42 == this.tiles[this.playerY * 48 + this.playerX]) {
            return true;
        } else {
            this.moveDirection = 0;
            this.playerMoved = false;
            if (0 == this.lives) {
                this.gameOver = true;
            }

            return false;
        }
    }

    /**
     * Handles one frame of input: item keys toggle selectedAction first, then one direction is
     * read, then the action or a plain step is applied. to is the neighbour in the pressed
     * direction, and to + to - from is the cell one further on, used by kicks and pushes.
     */
    private void movePlayer() {
        int from = this.playerY * 48 + this.playerX;
        int to = from;
        int newX = this.playerX;
        int newY = this.playerY;
        // Keys 1, 3, 7 and 9 toggle items 0, 1, 3 and 4; pressing the same key again returns to
        // -1. Each flag is cleared on use, so a held key toggles only once.
        if (! this.firePressed && ! this.key5Pressed) {
            if (this.key1Pressed) {
                this.key1Pressed = false;
                if (0 == this.selectedAction) {
                    this.selectedAction = -1;
                } else {
                    this.selectedAction = 0;
                }
            } else if (this.key3Pressed) {
                this.key3Pressed = false;
                if (1 == this.selectedAction) {
                    this.selectedAction = -1;
                } else {
                    this.selectedAction = 1;
                }
            } else if (this.key7Pressed) {
                this.key7Pressed = false;
                if (3 == this.selectedAction) {
                    this.selectedAction = -1;
                } else {
                    this.selectedAction = 3;
                }
            } else if (this.key9Pressed) {
                this.key9Pressed = false;
                if (4 == this.selectedAction) {
                    this.selectedAction = -1;
                } else {
                    this.selectedAction = 4;
                }
            }
        } else {
            // Fire or 5 toggles grab mode and marks it held, so the player stays in place while
            // using directions to collect or push.
            this.firePressed = false;
            this.key5Pressed = false;
            if (2 == this.selectedAction) {
                this.selectedAction = -1;
                this.actionHeld = false;
            } else {
                this.selectedAction = 2;
                this.actionHeld = true;
            }
        }

        // An item with no uses left cannot stay selected.
        if (this.selectedAction >= 0 && 0 == this.itemCounts[this.selectedAction]) {
            this.selectedAction = -1;
            this.actionHeld = false;
        }

        // Only one direction is taken per frame, in the priority left, right, up, down.
        // lastMoveDown is true only for a down step.
        if (! this.leftPressed && ! this.key4Pressed) {
            if (! this.rightPressed && ! this.key6Pressed) {
                if (! this.upPressed && ! this.key2Pressed) {
                    if (this.downPressed || this.key8Pressed) {
                        to += 48;
                        ++newY;
                        this.lastMoveDown = true;
                    }
                } else {
                    to -= 48;
                    --newY;
                    this.lastMoveDown = false;
                }
            } else {
                ++to;
                ++newX;
                this.lastMoveDown = false;
            }
        } else {
            --to;
            --newX;
            this.lastMoveDown = false;
        }

        // Turning to a new direction cancels the selected action; starting from standstill
        // (previous direction 0) keeps it.
        short previousDirection = this.moveDirection;
        this.moveDirection = this.directionBetween(from, to);
        if (previousDirection != 0 && previousDirection != this.moveDirection) {
            this.selectedAction = -1;
            this.actionHeld = false;
        }

        this.playerMoved = false;
        this.playerPushed = false;
        if (0 != this.moveDirection) {
            // Kick and rotation work only to the left or right, while bomb and smash work in any
            // direction. Kick and smash set flashTimer to show their sprite.
            if (0 == this.selectedAction && (4 == this.moveDirection || 2 == this.moveDirection)) {
                this.tryKick(to, to + to - from);
                this.flashTimer = 2;
            } else if (1 == this.selectedAction && this.moveDirection != 0) {
                // The bomb item is dropped after one placement attempt, whether or not the cell
                // was empty.
                this.tryPlaceBomb(to);
                this.selectedAction = -1;
            } else if (3 == this.selectedAction && this.moveDirection != 0) {
                this.trySmash(to);
                this.flashTimer = 4;
            } else if (4 == this.selectedAction && (4 == this.moveDirection || 2 == this.moveDirection)) {
                // Moving right turns the map clockwise and moving left turns it anticlockwise. The
                // wipe animation plays first, and findPlayer then reads the player's position in
                // the rotated grid.
                this.playCircleWipe(this.moveDirection == 2);
                this.rotateMap(this.moveDirection == 2);
                this.findPlayer();
                this.selectedAction = -1;
            } else {
                // A held grab blocks walking. Otherwise the player walks into a passable target,
                // and a blocked target switches to grab mode for this frame so that the same press
                // can collect or push.
                boolean canWalk = ! (this.actionHeld && this.selectedAction >= 0);
                if (canWalk) {
                    if (this.isPassable(to)) {
                        this.selectedAction = -1;
                        this.sleepy = false;
                        this.toggleState = false;
                        this.moveTile(from, to);
                        this.playerX = newX;
                        this.playerY = newY;
                        this.playerMoved = true;
                    } else {
                        this.selectedAction = 2;
                        canWalk = true;
                    }
                }

                if (2 == this.selectedAction) {
                    byte target = this.tiles[to];
                    // In grab mode, collectable tiles are taken without moving. 34 is in this
                    // list, but collectItem accepts it only once the exit is open.
                    if (18 == target || 8 == target || 31 == target || 32 == target || 33 == target || 34 == target) {
                        this.collectItem(to);
                    } else if (4 == this.moveDirection || 2 == this.moveDirection) {
                        this.flashTimer = 2;
                        // Push: tryPush moves a resting 1 or 30 one cell further, on odd ticks
                        // only. If walking is allowed, the player then steps into the freed cell.
                        if (this.tryPush(to, to + to - from) && canWalk && this.isPassable(to)) {
                            this.moveTile(from, to);
                            this.playerX = newX;
                            this.playerY = newY;
                            this.playerMoved = true;
                            this.playerPushed = true;
                            this.selectedAction = -1;
                        }
                    }
                }
            }
        } else {
            this.animateIdle();
        }

    }

    /**
     * Idle animation: on every fourth animStep, or on every frame while scrolling, a 1 in 4 chance
     * flips toggleState. While it is not set, a fresh 1 in 4 roll decides sleepy.
     */
    private void animateIdle() {
        if (0 == this.animStep || this.scrolling) {
            if (0 == (this.random.nextInt() & 3)) {
                this.toggleState = ! this.toggleState;
            }

            if (! this.toggleState) {
                this.sleepy = 0 == (this.random.nextInt() & 3);
            }
        }

    }

    /**
     * Maps two indices to a direction code: one cell left gives 4, one cell right 2, any lower
     * index 1, any higher index 3, and equal 0. With a stride of 48, a lower index that is not
     * adjacent means up.
     */
    private short directionBetween(int from, int to) {
        if (to == from - 1) {
            return 4;
        } else if (to == from + 1) {
            return 2;
        } else if (to < from) {
            return 1;
        } else {
            return (short)(to > from ? 3 : 0);
        }
    }

    /**
     * Draws the visible part of the grid, then either the player sprite (when drawPlayer is set)
     * or tileAtPlayer at the player's screen position, and finally advances the effect timers. The
     * camera is split into a first column and a pixel offset, so cameraX 40 starts at column 2
     * drawn at x = -8; a negative camera starts at column 0, shifted right or down.
     */
    private void drawMap(boolean drawPlayer, byte tileAtPlayer) {
        if (null == Screen.graphics) {
            return;
        }

        int screenX;
        int column;
        if (this.cameraX < 0) {
            screenX = -this.cameraX;
            column = 0;
        } else {
            screenX = -(this.cameraX % 16);
            column = this.cameraX / 16;
        }

        int screenY;
        int row;
        if (this.cameraY < 0) {
            screenY = -this.cameraY;
            row = 0;
        } else {
            screenY = -(this.cameraY % 16);
            row = this.cameraY / 16;
        }

        int startScreenX = screenX;
        int startColumn = column;
        int startScreenY = screenY;
        int startRow = row;
        drawBackground(-this.cameraX, -this.cameraY);
        int animFrame = this.frame;
        // Animated substitutes for 18, 26 and 34 are computed once per draw rather than once per
        // cell.
        this.gemTile = (byte)(18 + this.gemFrames[animFrame % this.gemFrames.length]);
        this.magicWallTile = this.magicWallActive ? (byte)(26 + animFrame % frameCounts[26]) : 2;
        this.exitTile = this.exitOpen ? this.exitFrames[animFrame % this.exitFrames.length] : 34;

        while (screenY < 160 && row < this.mapHeight) {
            int index = row * 48 + column;

            while (screenX < 120 && column < this.mapWidth) {
                byte tile = this.tiles[index];
                // Empty cells and the player cell are skipped; the background fill shows through
                // them, and the player is drawn separately.
                if (0 != tile && 42 != tile) {
                    switch (tile) {
                        case 18:
                            tile = this.gemTile;
                            break;
                        case 26:
                            tile = this.magicWallTile;
                            break;
                        case 34:
                            tile = this.exitTile;
                            break;
                        default:
                            // Any other code with a frame count animates by adding frame % count
                            // to the code.
                            byte frames = frameCounts[tile];
                            if (frames > 0) {
                                tile = (byte)(tile + animFrame % frames);
                            }
                    }

                    Screen.drawTile(tile, screenX, screenY);
                }

                screenX += 16;
                ++column;
                ++index;
            }

            screenX = startScreenX;
            column = startColumn;
            screenY += 16;
            ++row;
        }

        int playerScreenX;
        int playerScreenY;
        // While scrolling, the player is drawn at its map position relative to the moved camera.
        // Otherwise the camera centres the player, which puts the sprite at x 52 and y 70 or 72.
        if (this.scrolling) {
            playerScreenX = -this.cameraX + this.playerX * 16;
            playerScreenY = -this.cameraY + this.playerY * 16 + 1 - 3;
        } else if (drawPlayer) {
            playerScreenX = 52;
            playerScreenY = 70;
        } else {
            playerScreenX = 52;
            playerScreenY = 72;
        }

        if (drawPlayer) {
            if (this.playerAlive) {
                playerScreenY -= 1;
                int sprite = 0;
                // With no flash and no push, the walking direction or idle state picks the sprite.
                // During a flash, kick and smash sprites follow the direction, and a push or grab
                // flash uses the side-facing push sprites. Each sprite has two frames chosen by
                // animStep; the idle sprite uses frame bit 4 instead, so it changes every 16
                // frames.
                if (this.flashTimer <= 0 && ! this.playerPushed) {
                    if (this.moveDirection == 4) {
                        sprite = 6;
                    } else if (this.moveDirection == 2) {
                        sprite = 8;
                    } else if (this.moveDirection == 1) {
                        sprite = 10;
                    } else if (this.moveDirection == 3) {
                        sprite = 12;
                    } else if (this.toggleState) {
                        sprite = 4;
                    } else if (this.sleepy) {
                        sprite = 2;
                    }
                } else if (2 != this.selectedAction && ! this.playerPushed) {
                    if (0 == this.selectedAction) {
                        if (this.moveDirection == 4) {
                            sprite = 18;
                        } else if (this.moveDirection == 2) {
                            sprite = 20;
                        }
                    } else if (3 == this.selectedAction) {
                        if (this.moveDirection == 4) {
                            sprite = 22;
                        } else if (this.moveDirection == 2) {
                            sprite = 24;
                        } else if (this.moveDirection == 1) {
                            sprite = 28;
                        } else if (this.moveDirection == 3) {
                            sprite = 26;
                        }
                    }
                } else if (this.moveDirection == 4) {
                    sprite = 14;
                } else if (this.moveDirection == 2) {
                    sprite = 16;
                }

                if (0 == sprite) {
                    Screen.drawRockford(sprite + (this.frame >> 4 & 1), playerScreenX, playerScreenY);
                } else {
                    Screen.drawRockford(sprite + (this.animStep & 1), playerScreenX, playerScreenY);
                }

                // The item box shows for any selected item other than grab, and for grab only when
                // it is held. Up and down arrows are added for grab, bomb and smash, which also
                // work vertically.
                if (this.selectedAction >= 0 && this.selectedAction != 2 || this.selectedAction == 2 && this.actionHeld) {
                    Screen.translate(0, -9);
                    Screen.drawFramedBox(89, 129, 30, 30, 0x606060, 0);
                    Screen.drawItem(this.selectedAction, 97, 137);
                    Screen.setClip(88, 128, 32, 32);
                    Screen.drawArrow(1, 113, 141, false);
                    Screen.drawArrow(0, 91, 141, false);
                    if (2 == this.selectedAction || 1 == this.selectedAction || 3 == this.selectedAction) {
                        Screen.drawArrow(2, 100, 131, false);
                        Screen.drawArrow(3, 100, 153, false);
                    }

                    Screen.translate(0, 9);
                }
            }
        } else if (tileAtPlayer >= 0) {
            Screen.drawTile(tileAtPlayer, playerScreenX, playerScreenY);
        }

        // Effect timers count drawn frames, because they are lowered here.
        this.updateEffects();
    }

    /**
     * offsetX and offsetY are the map's top-left corner on screen. Strips outside the map are
     * filled black, or grey while glowTicks is set, and then the visible map rectangle is filled
     * with backgroundColor. With cameraX -60, offsetX is 60 and a 60-pixel strip is filled on the
     * left.
     */
    private void drawBackground(int offsetX, int offsetY) {
        Screen.setClip(0, 0, 120, 160);
        int right = offsetX + 16 * this.mapWidth;
        int bottom = offsetY + 16 * this.mapHeight;
        int glow = this.glowTicks;
        this.backgroundColor = 0xD0D090;
        // Without glow the margins are black and the map area keeps 0xD0D090; with glow both use
        // the same grey.
        if (0 == glow) {
            Screen.setColor(0);
        } else {
            int shade = glow * 64;
            if (shade > 255) {
                shade = 255;
            }

            this.backgroundColor = shade << 16 | shade << 8 | shade;
            Screen.setColor(this.backgroundColor);
        }

        if (offsetX > 0 && offsetX < 120) {
            Screen.fillRect(0, 0, offsetX, bottom < 160 ? bottom : 160);
        }

        if (right > 0 && right < 120) {
            Screen.fillRect(right, 0, 120 - right, bottom < 160 ? bottom : 160);
        }

        if (offsetY > 0 && offsetY < 160) {
            Screen.fillRect(0, 0, 120, offsetY);
        }

        if (bottom > 0 && bottom < 160) {
            Screen.fillRect(0, bottom, 120, 160 - bottom);
        }

        // Clamps the map rectangle to the screen before filling it.
        int clipLeft = offsetX >= 0 && offsetX < 120 ? offsetX : 0;
        int clipTop = offsetY >= 0 && offsetY < 160 ? offsetY : 0;
        int clipRight = right > 0 && right < 120 ? right : 120;
        int clipBottom = bottom > 0 && bottom < 160 ? bottom : 160;
        Screen.setColor(this.backgroundColor);
        Screen.fillRect(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
    }

    /**
     * Draws time, score, lives and remaining gems at the positions set in startGame, then at most
     * one status message. It also sets gameOver when time is out, no lives remain and the exit has
     * not been reached, so this drawing step is part of ending the game.
     */
    private void drawHud() {
        if (null == Screen.graphics) {
            return;
        }

        int emphasis = this.emphasisTicks;
        int left = this.timeLeft();
        if (! this.exitReached && 0 == left && 0 == this.lives) {
            this.gameOver = true;
        }

        // Below 10, the time counter is hidden for 8 of every 16 frames; at 10 or less it uses
        // colour 2.
        if (this.exitReached || left >= 10 || 0 == (this.frame & 8)) {
            Screen.drawIcon(1, this.timeIconX, this.timeIconY);
            int color = this.exitReached ? 0 : left > 10 ? 0 : 2;
            Screen.drawNumber(left, this.timeTextX, this.timeTextY, 3, color);
        }

        Screen.drawNumber(this.score, this.scoreTextX, this.scoreTextY, 4, 0);
        // Lives blink while emphasisTicks has bit 4 set, except in the bonus phase, where they
        // stay visible while being counted down.
        if (0 == (emphasis & 4) || this.bonusPhase) {
            Screen.drawIcon(2, this.livesIconX, this.livesIconY);
            Screen.drawNumber(this.lives, this.livesTextX, this.livesTextY, 1, 0);
        }

        Screen.drawIcon(0, this.gemIconX, this.gemIconY);
        // The remaining-gem count stops at zero once gems are collected past the goal.
        int remaining = this.gemGoal - this.collectedCount;
        if (remaining < 0) {
            remaining = 0;
        }

        Screen.drawNumber(remaining, this.gemTextX, this.gemTextY, 2, 0);
        String message;
        // Messages in priority order: bonus phase, exit reached, game over, time out.
        if (this.bonusPhase) {
            message = texts.getString(128);
            String detail;
            if (this.level >= 240) {
                detail = texts.getString(131);
            } else if (this.tutorialMode) {
                detail = texts.getString(130);
            } else {
                detail = texts.getString(129);
            }

            Screen.drawCenteredString(message, 56, 2);
            Screen.drawCenteredString(detail, 64, 2);
        } else if (this.exitReached) {
            message = texts.getString(132);
            Screen.drawCenteredString(message, 64, 2);
        } else if (this.gameOver) {
            message = texts.getString(133);
            Screen.drawCenteredString(message, 64, 2);
        } else if (0 >= left) {
            message = texts.getString(134);
            Screen.drawCenteredString(message, 64, 2);
        }

        Screen.setColor(0);
        Screen.setClip(0, 160, 120, 0);
        Screen.fillRect(0, 160, 120, 0);
    }

    /**
     * Scans the interior rows and columns in row order for the first 42. If there is none, playerX
     * and playerY keep their old values.
     */
    private void findPlayer() {
        for (int row = 1; row < this.mapHeight - 1; ++row) {
            for (int column = 1; column < this.mapWidth - 1; ++column) {
                if (42 == this.tiles[row * 48 + column]) {
                    this.playerX = column;
                    this.playerY = row;
                    return;
                }
            }
        }

    }

    /**
     * Applies a pending scroll request only on frames divisible by 4. It then either centres the
     * player's 16-pixel cell at 60, 80 or moves the free view by 8 pixels per frame; for a player
     * at 10, 5 the camera becomes 108, 8.
     */
    private void updateCamera() {
        if (0 == (this.frame & 3) && this.scrollRequested) {
            this.scrolling = true;
            this.scrollRequested = false;
            this.selectedAction = -1;
        }

        if (! this.scrolling) {
            this.cameraX = 16 * this.playerX - 60 + 8;
            this.cameraY = 16 * this.playerY - 80 + 8;
        } else {
            // The free view is clamped between -60 and mapWidth * 16 - 61 horizontally and between
            // -80 and mapHeight * 16 - 81 vertically. Fire or 5 ends scrolling through
            // resetLevelState, which recentres the view.
            if (! this.leftPressed && ! this.key4Pressed) {
                if (! this.rightPressed && ! this.key6Pressed) {
                    if (! this.upPressed && ! this.key2Pressed) {
                        if (! this.downPressed && ! this.key8Pressed) {
                            if (this.firePressed || this.key5Pressed) {
                                this.resetLevelState();
                            }
                        } else {
                            this.cameraY += 8;
                            if (this.cameraY >= this.mapHeight * 16 - 80) {
                                this.cameraY = this.mapHeight * 16 - 80 - 1;
                            }
                        }
                    } else {
                        this.cameraY -= 8;
                        if (this.cameraY < -80) {
                            this.cameraY = -80;
                        }
                    }
                } else {
                    this.cameraX += 8;
                    if (this.cameraX >= this.mapWidth * 16 - 60) {
                        this.cameraX = this.mapWidth * 16 - 60 - 1;
                    }
                }
            } else {
                this.cameraX -= 8;
                if (this.cameraX < -60) {
                    this.cameraX = -60;
                }
            }

        }
    }

    /**
     * Busy-waits with yields until the deadline. Zero or negative durations return at once, and so
     * does any call once running is false, so shutdown is not delayed.
     */
    private void sleep(long millis) {
        if (! this.running) {
            return;
        }

        millis += System.currentTimeMillis();

        while (System.currentTimeMillis() < millis) {
            Thread.yield();
        }

    }

    /**
     * Main-menu retry. It blows up the 3 by 3 area around the player, marks the player dead and
     * resumes play, so the idle countdown ends the level and run plays it again.
     */
    private void retryLevel() {
        if (this.playerAlive && ! this.gameOver && ! this.levelEnded) {
            this.spreadExplosion(this.playerY * 48 + this.playerX, (short)0);
            this.playerAlive = false;
            this.resetLevelState();
        }
    }

    /**
     * Animates a quarter turn of the cells around the player before rotateMap: eight frames, with
     * the angle stepping by 8 through 64 units, which cosFixed's +64 offset treats as a quarter
     * period. Cells within seven cells of the player are placed by rotating their offsets dx, dy
     * about the screen centre. The player, empty cells and 41 are not drawn as tiles, and the
     * player sprite is drawn fixed in the centre.
     */
    private void playCircleWipe(boolean turnRight) {
        int startAngle;
        int endAngle;
        int step;
        if (turnRight) {
            startAngle = 0;
            endAngle = 64;
            step = 8;
        } else {
            startAngle = 64;
            endAngle = 0;
            step = -8;
        }

        int radius = (160 >> 1) / 16 * 16;
        radius += 32;

        for (int angle = startAngle; angle != endAngle; angle += step) {
            long frameStart = System.currentTimeMillis();
            synchronized(drawLock) {
                Screen.setColor(0xD0D090);
                Screen.setClip(0, 0, 120, 160);
                Screen.fillRect(0, 0, 120, 160);
                Screen.translate(-8, -8);
                int sin;
                int cos;
                // Turning the other way runs the angle down from 64 and uses the mirrored angle
                // with a negated sine, which gives the opposite rotation.
                if (turnRight) {
                    sin = sinFixed(angle);
                    cos = cosFixed(angle);
                } else {
                    sin = -sinFixed(64 - angle);
                    cos = cosFixed(64 - angle);
                }

                for (int dy = -radius; dy <= radius; dy += 16) {
                    int row = dy / 16 + this.playerY;
                    if (row >= 0 && row < this.mapHeight) {
                        for (int dx = -radius; dx <= radius; dx += 16) {
                            int column = dx / 16 + this.playerX;
                            if (column >= 0 && column < this.mapWidth) {
                                byte tile = this.tiles[row * 48 + column];
                                if (42 != tile && 0 != tile && 41 != tile) {
                                    Screen.drawTile(tile, 60 + roundFixed(dx * cos - dy * sin), 80 + roundFixed(dx * sin + dy * cos));
                                }
                            }
                        }
                    }
                }

                Screen.translate(8, 8);
                Screen.drawRockford(0, 52, 69);
                this.drawHud();
            }

            this.refreshDisplay();
            this.sleep(66L - (System.currentTimeMillis() - frameStart));
        }

    }

    /**
     * Rounds a value with 16 fraction bits to the nearest integer by adding one half first: 98304
     * (1.5) becomes 2.
     */
    private static int roundFixed(int value) {
        return value + 32768 >> 16;
    }

    private static int sinFixed(int angle) {
        return sinTable[angle & 255];
    }

    /**
     * Cosine reads the same table 64 steps later.
     */
    private static int cosFixed(int angle) {
        return sinTable[angle + 64 & 255];
    }

    /**
     * The scroll itself starts later in updateCamera, on a frame divisible by 4. The request is
     * accepted only while the player is alive and the level is still running.
     */
    private void requestCameraScroll() {
        if (this.playerAlive && ! this.gameOver && ! this.levelEnded) {
            this.scrollRequested = true;
        }

    }

    /**
     * Modal items menu run on the game thread. Row 0 is a header that stands for no item; rows 1
     * to 5 stand for itemCounts 0 to 4, and the chosen row minus one becomes selectedAction, so
     * leaving on row 0 clears the selection. The frame and icons are drawn once, and the loop then
     * redraws only the labels every 66 ms.
     */
    private void showItemsMenu() {
        int width = 32;

        for (int i = 0; i < this.optionLabels.length; ++i) {
            // Width leaves 32 pixels for the number and icon before each label, plus 6 pixels of
            // padding.
            int labelWidth = 32 + Screen.stringWidth(this.optionLabels[i]);
            if (labelWidth > width) {
                width = labelWidth;
            }
        }

        width += 6;
        int left = 63 - width / 2;
        int y = 52;
        int selected;
        synchronized(drawLock) {
            Screen.setClip(0, 0, 120, 160);
            Screen.drawFramedBox(60 - width / 2, 32, width, 102, 0xCCFF66, 0);
            Screen.drawItem(5, left + 11, 34);

            for (int i = 1; i < this.optionLabels.length; ++i) {
                Screen.drawNumber(this.optionPrefixes[i], left + 1, y, 1, this.itemCounts[i - 1] > 0 ? 0 : 1);
                Screen.drawItem(i - 1, left + 11, y - 4);
                y += 17;
            }

            selected = 0;
        }

        while (this.running) {
			
			long frameStart = System.currentTimeMillis();
			
			// Fire, 5 or soft-left confirm the current row; pound or soft-right also leave the
			// menu but force row 0.
			if (this.softLeftPressed || this.firePressed || this.key5Pressed || this.hashPressed || this.softRightPressed) {
				if (this.hashPressed || this.softRightPressed) {
					selected = 0;
				}

				this.softRightPressed = false;
				this.hashPressed = false;
				this.key5Pressed = false;
				this.firePressed = false;
				this.softLeftPressed = false;
				break;
			}

			// Item keys pick their row directly, but only for items with uses left. Key 5 is not
			// among them because it confirms.
			if (this.key1Pressed && this.itemCounts[0] > 0) {
				this.key1Pressed = false;
				selected = 1;
				break;
			}

			if (this.key3Pressed && this.itemCounts[1] > 0) {
				this.key3Pressed = false;
				selected = 2;
				break;
			}

			if (this.key7Pressed && this.itemCounts[3] > 0) {
				this.key7Pressed = false;
				selected = 4;
				break;
			}

			if (this.key9Pressed && this.itemCounts[4] > 0) {
				this.key9Pressed = false;
				selected = 5;
				break;
			}

			int candidate;
			// Up and down skip rows whose item has no uses left. Up from row 1 reaches the header
			// row 0, and down from the last usable row stays where it is.
			if (! this.upPressed && ! this.key2Pressed) {
				if (this.downPressed || this.key8Pressed) {
					this.key8Pressed = false;
					this.downPressed = false;

					for (candidate = selected + 1; candidate < this.optionLabels.length; ++candidate) {
						if (this.itemCounts[this.optionIndexMap[candidate - 1]] > 0) {
							selected = candidate;
							break;
						}
					}
				}
			} else {
				this.key2Pressed = false;
				this.upPressed = false;
				if (selected != 1) {
					candidate = selected - 1;

					while (candidate > 0) {
						if (this.itemCounts[this.optionIndexMap[candidate - 1]] <= 0) {
							--candidate;
						} else {
							selected = candidate;
							break;
						}
					}
				} else {
					--selected;
				}
			}

			this.clearKeys();
			// The selected row blinks according to Config.blinkPattern, and the other rows are
			// drawn visible. Colour 2 marks the selection and colour 1 an item with no uses.
			boolean visible = Config.blinkPattern[this.frame % Config.blinkPattern.length] | selected != 0;
			int color = 0 == selected ? 2 : 0;
			synchronized(drawLock) {
				int textX = 92 - width / 2;
				int textY = 36;
				Screen.drawLabel(this.optionLabels[0], textX, textY, visible, color);
				textY += 16;

				for (int option = 1; option < this.optionLabels.length; ++option) {
					int item = option - 1;
					int count = this.itemCounts[item];
					String label = this.optionLabels[option];
					// Counts are shown only for items 1, 3 and 4, the ones that use lowers.
					if (item == 1 || item == 3 || item == 4) {
						label = label + " (" + count + ")";
					}

					visible = Config.blinkPattern[this.frame % Config.blinkPattern.length] | selected != option;
					color = option == selected ? 2 : (count > 0 ? 0 : 1);
					Screen.drawLabel(label, textX, textY, visible, color);
					textY += 17;
				}
			}

			this.refreshDisplay();
			this.sleep(66L - (System.currentTimeMillis() - frameStart));
		}

		if (selected >= 0) {
			this.selectedAction = selected - 1;
		}

		// Choosing grab from the menu holds it, so the player stays put while using directions.
		// resetLevelState then drops any keys pressed in the menu.
		this.actionHeld = 2 == this.selectedAction;
		this.resetLevelState();
	}

    /**
     * Modal pause menu. Fire, 5 or soft-left act on the highlighted entry, and soft-right resumes.
     * Entry 4 asks for confirmation first, and an answer of 1 keeps the menu open. After the loop
     * the index picks resume, retry, free scroll, save and quit, or quit.
     */
    private void showMainMenu() {
        Screen.setClip(0, 0, 120, 160);
        int selected = 0;
        int width = 83;

        for (int i = 0; i < menuLabels.length; ++i) {
            int labelWidth = Screen.stringWidth(menuLabels[i]);
            if (labelWidth > width) {
                width = labelWidth;
            }
        }

        width += 6;
        this.clearKeys();

        while (this.running) {
            long frameStart = System.currentTimeMillis();
            if (this.firePressed || this.key5Pressed || this.softLeftPressed) {
                this.softLeftPressed = false;
                this.key5Pressed = false;
                this.firePressed = false;
                if (4 != selected || 0 == this.showConfirmMenu(width)) {
                    break;
                }
            } else {
                if (this.softRightPressed) {
                    selected = 0;
                    break;
                }

                if (this.upPressed || this.key2Pressed) {
                    this.key2Pressed = false;
                    this.upPressed = false;
                    // Adding length - 1 modulo length moves up with wraparound, so entry 0 goes to
                    // entry 4.
                    selected += menuLabels.length - 1;
                    selected %= menuLabels.length;
                } else if (this.downPressed || this.key8Pressed) {
                    this.key8Pressed = false;
                    this.downPressed = false;
                    selected += 1;
                    selected %= menuLabels.length;
                }
            }

            synchronized(drawLock) {
                Screen.drawFramedBox(60 - width / 2, 32, width, 68, 0xCCFF66, 0);
                Screen.drawCenteredString(texts.getString(0), 36, 2);
                int y = 50;

				for (int i = 0; i < menuLabels.length; ++i) {
					boolean visible = Config.blinkPattern[this.frame % Config.blinkPattern.length] | i != selected;
					int color = i == selected ? 2 : 0;
					String label = menuLabels[i];
					Screen.drawLabel(label, 60 - Screen.stringWidth(label) / 2, y, visible, color);
					y += 8;
				}
			}

			this.refreshDisplay();
			this.sleep(66L - (System.currentTimeMillis() - frameStart));
		}

		this.clearKeys();
		switch (selected) {
			case 0:
				this.resetLevelState();
				return;
			case 1:
				this.retryLevel();
				return;
			case 2:
				this.requestCameraScroll();
				return;
			// Both quitting entries mark the session unranked and stop the game thread; entry 3
			// writes the save first.
			case 3:
				BoulderDashMIDlet.unranked = true;
				this.saveGame();
				this.gameThread = null;
				this.running = false;
				return;
			case 4:
				BoulderDashMIDlet.unranked = true;
				this.gameThread = null;
				this.running = false;
				return;
			default:
				return;
		}
	}

    /**
     * Two-choice dialog that returns 0 or 1. It starts on 0 and toggles on up or down. It returns
     * the highlighted choice on fire, 5, soft-left or star, and returns 1 on soft-right.
     */
    private int showConfirmMenu(int width) {
        Screen.setClip(0, 0, 120, 160);
        int selected = 0;
        this.clearKeys();

        while (this.running) {
            long frameStart = System.currentTimeMillis();
            if (this.softLeftPressed || this.firePressed || this.key5Pressed || this.starPressed) {
                break;
            }

            if (this.softRightPressed) {
                selected = 1;
                break;
            }

            if (this.upPressed || this.key2Pressed || this.downPressed || this.key8Pressed) {
                this.key8Pressed = false;
                this.downPressed = false;
                this.key2Pressed = false;
                this.upPressed = false;
                selected = 1 - selected;
            }

            synchronized(drawLock) {
                Screen.drawFramedBox(60 - width / 2, 32, width, 68, 0xCCFF66, 0);
                Screen.drawCenteredString(texts.getString(6) + "?", 36, 2);
                int y = 50;

				for (int i = 0; i < 2; ++i) {
					String label = i == 0 ? texts.getString(154) : texts.getString(155);
					boolean visible = Config.blinkPattern[this.frame % Config.blinkPattern.length] | i != selected;
					int color = i == selected ? 2 : 0;
					y += 8;
					Screen.drawLabel(label, 60 - Screen.stringWidth(label) / 2, y, visible, color);
				}
			}

			this.refreshDisplay();
			this.sleep(66L - (System.currentTimeMillis() - frameStart));
		}

		this.clearKeys();
		return selected;
	}

    /**
     * Resumes play after a menu or a scroll. It drops pending pause, skip and scroll requests,
     * recentres the camera, collects memory, clears the keys and restarts the emphasis timing.
     */
    private void resetLevelState() {
        this.pauseRequested = false;
        this.skipRequested = false;
        this.scrollRequested = false;
        this.scrolling = false;
        this.updateCamera();
        this.collectGarbage();
        this.clearKeys();
        this.stepStartMillis = System.currentTimeMillis();
        this.elapsedMillis = 0L;
    }

    public int getScore() {
        return this.score;
    }

    /**
     * True if any key flag is set; used to wait for a press after intros and messages.
     */
    private boolean anyKeyHeld() {
        return this.upPressed | this.downPressed | this.leftPressed | this.rightPressed | this.firePressed | this.softLeftPressed | this.softRightPressed | this.key0Pressed | this.key1Pressed | this.key2Pressed | this.key3Pressed | this.key4Pressed | this.key5Pressed | this.key6Pressed | this.key7Pressed | this.key8Pressed | this.key9Pressed | this.starPressed | this.hashPressed;
    }

    /**
     * Errors, including a store that does not exist, are ignored.
     */
    private void deleteSave() {
        try {
            RecordStore.deleteRecordStore("savegame");
        } catch (Exception e) {
        }

    }

    /**
     * Only while playing with the player alive, writes the current level to a new savegame store
     * as record 1, followed by a one-byte record 2. The field order must match loadGame exactly.
     * Limits and goals are not written, because loadGame reloads the cave to get them. On any
     * failure the partial store is deleted and a message waits for a key.
     */
    private void saveGame() {
        if (this.running && ! this.gameOver && this.playerAlive) {
            synchronized(drawLock) {
                Screen.drawTitleScreen(texts.getString(21), null);
            }

            this.refreshDisplay();
            this.refreshDisplay();
            this.deleteSave();
            RecordStore store = null;

            try {
                store = RecordStore.openRecordStore("savegame", true);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeShort(this.level);
                out.writeBoolean(this.tutorialMode);
                out.writeByte(this.mapWidth);
                out.writeByte(this.mapHeight);

                for (int i = 0; i < this.tiles.length; ++i) {
                    out.writeByte(this.tiles[i]);
                }

                for (int i = 0; i < this.tileStates.length; ++i) {
                    out.writeShort(this.tileStates[i]);
                }

                out.writeInt(this.score);
                out.writeByte(this.lives);
                out.writeShort(this.timeLeft());
                out.writeShort(this.magicWallTime);
                out.writeInt(this.tickCount);
                out.writeByte(this.emphasisTicks);
                out.writeShort(this.collectedCount);
                out.writeBoolean(this.magicWallActive);
                out.writeBoolean(this.exitOpen);
                out.writeBoolean(this.exitReached);
                out.writeByte(this.glowTicks);
                out.writeInt(this.frame);
                out.writeByte(this.animStep);
                // Only items 1, 3 and 4 are saved; loadLevel resets items 0 and 2 to 1.
                out.writeByte(this.itemCounts[1]);
                out.writeByte(this.itemCounts[3]);
                out.writeByte(this.itemCounts[4]);
                byte[] record = bytes.toByteArray();
                // The store was just deleted and recreated, so this first record gets id 1, which
                // is the id loadGame reads.
                store.addRecord(record, 0, record.length);
                out.close();
                byte[] marker = new byte[]{1};
                store.addRecord(marker, 0, marker.length);
                store.closeRecordStore();
                return;
            } catch (Throwable e) {
                e.printStackTrace();
                try {
                    store.closeRecordStore();
                } catch (Throwable e1) {
                }

                this.deleteSave();
                Screen.drawTitleScreen(texts.getString(152), texts.getString(153));
                Screen.drawCenteredString(texts.getString(23), 146, 2);
                this.refreshDisplay();
                this.clearKeys();

                while (this.running && ! this.anyKeyHeld()) {
                    Thread.yield();
                }

                return;
            }
        }

    }

    /**
     * Restores a save written by saveGame, reading the fields in the same order. The cave is
     * reloaded first so that the time limit, gem goal, points per gem and amoeba limit come from
     * the file; the grid and counters are then overwritten. Transient player state is reset, and
     * any failure stops the session by clearing running.
     */
    private void loadGame() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("savegame", false);
            byte[] record = store.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            this.level = in.readShort();
            this.tutorialMode = in.readBoolean();
            // Tutorial saves, and saves past level 16, mark the session unranked.
            BoulderDashMIDlet.unranked = this.tutorialMode | this.level > 16;
            this.loadLevel(this.level, this.tutorialMode);
            this.mapWidth = in.readByte();
            this.mapHeight = in.readByte();
            // mapEnd is one less than the index where the last row starts, the upper limit of the
            // physics and amoeba scans.
            this.mapEnd = 48 * (this.mapHeight - 1) - 1;

            int i;
            for (i = 0; i < this.tiles.length; ++i) {
                this.tiles[i] = in.readByte();
            }

            for (i = 0; i < this.tileStates.length; ++i) {
                this.tileStates[i] = in.readShort();
            }

            this.score = in.readInt();
            // The bonus-life threshold is rescheduled from the restored score before the lives are
            // read.
            this.nextBonusLife = 0;
            this.updateBonusLife();
            this.lives = in.readByte();
            // setTimeLeft depends on timeLimit, which loadLevel has just set.
            this.setTimeLeft(in.readShort());
            this.magicWallTime = in.readShort();
            this.tickCount = in.readInt();
            this.emphasisTicks = in.readByte();
            this.collectedCount = in.readShort();
            this.magicWallActive = in.readBoolean();
            this.exitOpen = in.readBoolean();
            this.exitReached = in.readBoolean();
            this.glowTicks = in.readByte();
            this.frame = in.readInt();
            this.animStep = in.readByte();
            this.itemCounts[1] = in.readByte();
            this.itemCounts[3] = in.readByte();
            this.itemCounts[4] = in.readByte();
            // Rebuilds the amoeba cell list from the restored grid.
            this.collectAmoebaCells();
            this.playerAlive = true;
            this.toggleState = false;
            this.playerPushed = false;
            this.playerMoved = false;
            this.sleepy = false;
            this.moveDirection = 0;
            this.selectedAction = -1;
            this.actionHeld = false;
            in.close();
            store.closeRecordStore();
            this.deleteSave();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                store.closeRecordStore();
            } catch (Throwable e1) {
            }

            this.running = false;
        }

    }

    /**
     * Called at level load and whenever play resumes through resetLevelState, before timed play
     * continues.
     */
    private void collectGarbage() {
        Runtime runtime = Runtime.getRuntime();
        long freeMemory = runtime.freeMemory();

        // an allocation larger than the free heap pushes the VM to reclaim memory
        try {
            byte[] filler = new byte[2 * (int)freeMemory];
        } catch (OutOfMemoryError e) {
        }

        runtime.gc();
    }

    /**
     * Loads the cave for the given level and mode and resets per-level state. Every cell is marked
     * dirty so that the first tick settles the whole cave; the amoeba list and limit, the counters
     * and the items are reset too. A failure is only printed.
     */
    private void loadLevel(int level, boolean tutorial) {
        try {
            this.loadLevelFile(level, tutorial);

            for (int i = 0; i < this.dirtyBits.length; ++i) {
                this.dirtyBits[i] = -1;
            }

            // Amoeba may cover 22 percent of the cave area: a 40 by 22 cave allows 880 * 22 / 100
            // = 193 cells.
            this.amoebaMaxCells = 22 * (this.mapWidth * this.mapHeight) / 100;
            this.collectAmoebaCells();
            this.nextBonusLife = 0;
            this.tickCount = 0;
            this.timeUsed = 0;
            this.collectedCount = 0;
            this.emphasisTicks = 0;
            this.exitReached = false;
            this.exitOpen = false;
            this.magicWallActive = false;

            for (int i = 0; i < 5; ++i) {
                this.itemCounts[i] = i != 0 && i != 2 ? 0 : 1;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Time is stored as timeUsed against timeLimit, so the time left is derived from them.
     */
    private int timeLeft() {
        return this.timeLimit - this.timeUsed;
    }

    private void setTimeLeft(int left) {
        this.timeUsed = this.timeLimit - left;
    }

    private void updateBonusLife() {
        if (0 == this.nextBonusLife) {
            this.scheduleBonusLife();
        } else {
            this.checkBonusLife();
            this.scheduleBonusLife();
        }
    }

    /**
     * Next multiple of 200 strictly above the score: 450 gives 600, and 400 also gives 600.
     */
    private void scheduleBonusLife() {
        this.nextBonusLife = 200 + this.score / 200 * 200;
    }

    /**
     * At nine lives the reward is 200 points instead, and the threshold moves past the new score.
     */
    private void checkBonusLife() {
        if (this.score < this.nextBonusLife) {
            return;
        }

        if (this.lives < 9) {
            ++this.lives;
            this.emphasisTicks = 24;
        } else {
            this.score += 200;
        }

        this.scheduleBonusLife();
    }

    /**
     * Scans from 49 to just before mapEnd, skipping the top border row; the growth cursor then
     * starts at a random cell.
     */
    private void collectAmoebaCells() {
        this.amoebaCount = 0;

        for (int i = 49; i < this.mapEnd; ++i) {
            if (22 == this.tiles[i]) {
                this.amoebaCells[this.amoebaCount++] = (short)i;
            }
        }

        if (this.amoebaCount > 0) {
            this.amoebaIndex = Math.abs(this.random.nextInt() % this.amoebaCount);
        } else {
            this.amoebaIndex = 0;
        }

        this.amoebaDirty = false;
    }

    /**
     * One simulation tick over the dirty cells; with countTime, every 8th tick uses one unit of
     * time and of magic-wall time. tileStates bits: 0-3 direction, 16 processed this tick, 32
     * falling, 64 and 128 explosion flags, 512 kicked sideways. A first pass clears bit 16 on
     * dirty cells, then a second pass handles each dirty cell once in row order. moveTile sets bit
     * 16 at the destination, so an object moved down or right is not handled again when the scan
     * reaches it.
     */
    private void updatePhysics(boolean countTime) {
        if (countTime) {
            this.tickCount++;
            if (0 == (this.tickCount & 7)) {
                ++this.timeUsed;
                if (this.timeUsed > this.timeLimit) {
                    this.timeUsed = this.timeLimit;
                }

                if (this.magicWallActive) {
                    --this.magicWallTime;
                    if (this.magicWallTime <= 0) {
                        this.magicWallActive = false;
                    }
                }
            }
        }

        short dirtyWord = 0;

        int index;
        // first pass: clear the "processed" flag of every dirty cell
        for (index = 48; index < this.mapEnd; ++index) {
            // At each 16-cell boundary, loads the next dirty word and skips all 16 cells if it is
            // zero. 48 is itself a boundary, so the initial zero word is replaced at once.
            if (0 == (index & 15)) {
                dirtyWord = this.dirtyBits[index >> 4];
                if (0 == dirtyWord) {
                    index += 15;
                    continue;
                }
            }

            if (0 != (dirtyWord & this.bitMasks[index & 15])) {
                int state = this.tileStates[index];
                this.tileStates[index] = (short)(state & -17);
            }
        }

		// second pass: update every dirty cell not yet processed this tick
		for (index = 48; index < this.mapEnd; ++index) {
			if (0 == (index & 15)) {
				dirtyWord = this.dirtyBits[index >> 4];
				if (0 == dirtyWord) {
					index += 15;
					continue;
				}
			}

			if (0 != (dirtyWord & this.bitMasks[index & 15])) {
				short oldState = this.tileStates[index];
				if (0 == (oldState & 16)) {
					short state = (short)(oldState | 16);
					int direction = state & 15;
					byte tile = this.tiles[index];
					switch (tile) {
						// Codes with no behaviour of their own drop out of the dirty set until a
						// change next to them marks them again.
						case 0:
						case 2:
						case 8:
						case 17:
						case 22:
						case 26:
						case 34:
						case 42:
							this.clearDirty(index);
							break;
						// 1 and 18 behave alike: they slide if kicked, roll off resting round
						// objects, fall, and react to what they land on.
						case 1:
						case 18: {
							// A kicked object moves one cell per tick toward its stored side. When
							// blocked, it stops and may set off a 4 (leaving 18s) or a 13 or 30
							// (leaving empty cells).
							if (0 != (state & 512)) {
								int side;
								if (4 == direction) {
									side = index - 1;
								} else {
									side = index + 1;
								}

								byte sideTile = this.tiles[side];
								if (0 != sideTile) {
									this.tileStates[index] = (short)(state & -513 & -16 | 16);
									switch (sideTile) {
										case 4:
											this.spreadExplosion(side, (short)80);
											continue;
										case 13:
										case 30:
											this.spreadExplosion(side, (short)16);
											continue;
										default:
											continue;
									}
								}

								this.moveTile(index, side);
								break;
							}

							int below = index + 48;
							byte belowTile = this.tiles[below];
							short belowState = this.tileStates[below];
							// At rest, an occupied cell below holds the object, unless that cell
							// is a resting 1, 18, 2 or 30; then it rolls left if the left and
							// lower-left cells are empty, else right. An empty cell below starts
							// the fall in this same tick.
							if (0 == (state & 32)) {
								if (belowTile != 0) {
									if (0 == (belowState & 32) && (belowTile == 1 || belowTile == 18 || belowTile == 2 || belowTile == 30)) {
										if (0 == this.tiles[index - 1] && 0 == this.tiles[below - 1]) {
											this.tileStates[index] |= 32;
											this.moveTile(index, index - 1);
											break;
										}

										if (0 == this.tiles[index + 1] && 0 == this.tiles[below + 1]) {
											this.tileStates[index] |= 32;
											this.moveTile(index, index + 1);
											break;
										}

										this.clearDirty(index);
										break;
									}

									this.tileStates[index] = 16;
									this.clearDirty(index);
									break;
								}

								state |= 32;
								this.tileStates[index] = state;
							}

							// Falling: an empty cell below continues the fall. Landing on a
							// resting 1, 18 or 2 rolls the object sideways as a non-falling
							// object; anything else ends the fall.
							if (0 != (state & 32)) {
								if (belowTile == 0) {
									this.moveTile(index, below);
									break;
								}

								if (0 == (belowState & 32) && (belowTile == 1 || belowTile == 18 || belowTile == 2)) {
									if (0 == this.tiles[index - 1] && 0 == this.tiles[below - 1]) {
										this.tileStates[index] = 16;
										this.moveTile(index, index - 1);
										break;
									}

									if (0 == this.tiles[index + 1] && 0 == this.tiles[below + 1]) {
										this.tileStates[index] = 16;
										this.moveTile(index, index + 1);
										break;
									}

									this.tileStates[index] = 16;
									this.clearDirty(index);
									break;
								}

								// Tile 26 below: an inactive wall is switched on unless its time
								// is used up, in which case the object vanishes. While the wall is
								// active, 1 and 18 swap and drop to the cell below the wall if it
								// is empty; otherwise the object vanishes.
								if (belowTile == 26) {
									int beyond = below + 48;
									byte beyondTile = this.tiles[beyond];
									if (! this.magicWallActive) {
										if (this.magicWallTime <= 0) {
											this.tiles[index] = 0;
											this.tileStates[index] = 16;
											break;
										}

										this.magicWallActive = true;
									}

									if (this.magicWallActive) {
										if (0 == beyondTile) {
											if (1 == tile) {
												tile = 18;
											} else if (18 == tile) {
												tile = 1;
											}

											this.setTile(index, tile);
											this.moveTile(index, beyond);
											break;
										}

										this.tiles[index] = 0;
										this.tileStates[index] = 16;
									}
									break;
								}

								// Landing ends the fall. Landing on a 4 explodes it into 18s, and
								// landing on a 13 or 30 explodes it into empty cells. Landing on
								// the player also explodes, unless the last move was down with a
								// side key held; then the object keeps state 48 (falling and
								// processed) and is checked again next tick.
								this.tileStates[index] = 16;
								this.clearDirty(index);
								switch (belowTile) {
									case 4:
										this.spreadExplosion(below, (short)80);
										continue;
									case 13:
									case 30:
										break;
									case 42:
										if (this.lastMoveDown && this.sideKeyHeld) {
											this.tileStates[index] = 48;
											this.markDirty(index);
											continue;
										}
										break;
									default:
										continue;
								}

								this.spreadExplosion(below, (short)16);
							}
							break;
						}
						// 4 and 13 explode when they touch 22 or the player orthogonally; 13
						// leaves empty cells and 4 leaves 18s. Otherwise a 4 first tries to turn
						// clockwise (direction + 1) and a 13 anticlockwise; if that cell is busy
						// it goes straight, and if both are busy it turns the other way in place.
						// A 4 heading up tries right, then up, and otherwise ends up facing left.
						case 4:
						case 13: {
							byte up = this.tiles[index - 48];
							byte left = this.tiles[index - 1];
							byte right = this.tiles[index + 1];
							byte down = this.tiles[index + 48];
							if (up == 22 || left == 22 || right == 22 || down == 22 || up == 42 || left == 42 || right == 42 || down == 42) {
								if (13 == tile) {
									this.spreadExplosion(index, (short)16);
								} else {
									this.spreadExplosion(index, (short)80);
								}
								break;
							}

							int turned;
							if (13 == tile) {
								turned = direction - 1;
								if (turned < 1) {
									turned = 4;
								}
							} else {
								turned = direction + 1;
								if (turned > 4) {
									turned = 1;
								}
							}

							int next = index + this.directionOffsets[turned];
							if (this.isEmpty(next)) {
								this.tileStates[index] = (short)(turned | 16);
								this.moveTile(index, next);
							} else {
								next = index + this.directionOffsets[direction];
								if (this.isEmpty(next)) {
									this.moveTile(index, next);
								} else {
									if (13 == tile) {
										direction &= 3;
										++direction;
									} else {
										--direction;
										if (direction < 1) {
											direction = 4;
										}
									}

									this.tileStates[index] = (short)(direction | 16);
								}
							}
							break;
						}
						// Explosion stages: each tick advances 9 to 10 to 11 to 12, unless bit 128
						// marks a 30 caught in a blast, which then explodes again around this cell
						// with that bit cleared.
						case 9:
						case 10:
						case 11:
							if (0 == (state & 128)) {
								++this.tiles[index];
							} else {
								this.spreadExplosion(index, (short)(state & -129 | 16));
							}
							break;
						// Final stage: bit 64, set for a caught 4 or by state 80, leaves an 18;
						// otherwise the cell becomes empty. The neighbours are woken so that
						// objects above can fall into it.
						case 12:
							if (state != (state & -65)) {
								this.setTile(index, (byte)18);
							} else {
								this.tiles[index] = 0;
							}

							this.tileStates[index] = 16;
							this.markNeighborsDirty(index);
							break;
						// 30 rolls and falls like 1. But when it is blocked while kicked, or when
						// a fall ends on anything, the 30 explodes around itself with state 16.
						case 30: {
							if (0 != (state & 512)) {
								int side;
								if (4 == direction) {
									side = index - 1;
								} else {
									side = index + 1;
								}

								if (0 != this.tiles[side]) {
									this.spreadExplosion(index, (short)16);
									break;
								}

								this.moveTile(index, side);
								break;
							}

							int below = index + 48;
							byte belowTile = this.tiles[below];
							short belowState = this.tileStates[below];
							boolean falling = 0 != (state & 32);
							if (! falling) {
								if (0 == belowTile) {
									short fallingState = (short)(state | 32);
									falling = true;
									this.tileStates[index] = fallingState;
								} else if (0 == (belowState & 32) && (belowTile == 1 || belowTile == 18 || belowTile == 2 || belowTile == 30)) {
									if (0 == this.tiles[index - 1] && 0 == this.tiles[below - 1]) {
										this.tileStates[index] |= 32;
										this.moveTile(index, index - 1);
										break;
									}

									if (0 == this.tiles[index + 1] && 0 == this.tiles[below + 1]) {
										this.tileStates[index] |= 32;
										this.moveTile(index, index + 1);
										break;
									}

									this.clearDirty(index);
									break;
								}
							}

							if (falling) {
								if (0 == belowTile) {
									this.moveTile(index, below);
									break;
								}

								this.spreadExplosion(index, (short)16);
							}
							break;
						}
						// 31 to 33 fall straight down and rest on anything, without rolling.
						case 31:
						case 32:
						case 33: {
							int below = index + 48;
							byte belowTile = this.tiles[below];
							boolean falling = 0 != (state & 32);
							if (! falling) {
								if (0 == belowTile) {
									falling = true;
									this.tileStates[index] = (short)(state | 32);
								} else {
									this.clearDirty(index);
								}
							}

							if (falling) {
								if (0 == belowTile) {
									this.moveTile(index, below);
									break;
								}

								this.tileStates[index] = 16;
								this.clearDirty(index);
							}
							break;
						}
						// 37 copies itself into the empty cells to its left and right each tick.
						// The new right cell gets bit 16 so the ongoing left-to-right scan does
						// not spread it again this tick; the left cell is already behind the scan.
						// The cell drops out of the dirty set once both neighbours are 37.
						case 37: {
							int leftIndex = index - 1;
							byte leftTile = this.tiles[leftIndex];
							int rightIndex = index + 1;
							byte rightTile = this.tiles[rightIndex];
							if (37 == leftTile && leftTile == rightTile) {
								this.clearDirty(index);
								break;
							}

							if (0 == leftTile) {
								this.setTile(leftIndex, (byte)37);
							}

							if (0 == rightTile) {
								this.setTile(rightIndex, (byte)37);
								this.tileStates[rightIndex] |= 16;
							}
							break;
						}
						// 39 spreads the same way vertically, with the new cell below marked as
						// processed.
						case 39: {
							int upIndex = index - 48;
							byte upTile = this.tiles[upIndex];
							int downIndex = index + 48;
							byte downTile = this.tiles[downIndex];
							if (39 == upTile && upTile == downTile) {
								this.clearDirty(index);
								break;
							}

							if (0 == upTile) {
								this.setTile(upIndex, (byte)39);
							}

							if (0 == downTile) {
								this.setTile(downIndex, (byte)39);
								this.tileStates[downIndex] |= 16;
							}
							break;
						}
						default:
							break;
					}
				}
			}
		}

        this.updateAmoeba();
    }

    /**
     * Once no amoeba cell has an empty or 8 neighbour, or the size limit is reached, every amoeba
     * cell turns into 18, or into 1 if the limit was reached, and the amoeba is gone. Otherwise it
     * grows by one cell with probability 4/128 before slowThreshold and 6/8 after it.
     */
    private void updateAmoeba() {
        if (0 == this.amoebaCount) {
            return;
        }

        if (this.amoebaDirty) {
            this.collectAmoebaCells();
        }

        if (! this.amoebaCanGrow()) {
            byte replacement = 18;
            if (this.amoebaCount >= this.amoebaMaxCells) {
                replacement = 1;
            }

            for (int i = 0; i < this.amoebaCount; ++i) {
                this.setTile(this.amoebaCells[i], replacement);
            }

            this.amoebaCount = 0;
        } else {
            int roll = Math.abs(this.random.nextInt());
            if (this.timeUsed < this.slowThreshold && (roll & 127) < 4 || this.timeUsed >= this.slowThreshold && (roll & 7) < 6) {
                // Advances the cursor and tries up to four neighbours of each cell until one
                // grows. amoebaCanGrow has just found such a neighbour, and the running check
                // stops the loop if the game closes.
                do {
                    if (! this.running) {
                        return;
                    }

                    ++this.amoebaIndex;
                    if (this.amoebaIndex >= this.amoebaCount) {
                        this.amoebaIndex = 0;
                    }
                } while (! this.growAmoeba() && ! this.growAmoeba() && ! this.growAmoeba() && ! this.growAmoeba());

                return;
            }
        }

    }

    /**
     * (n & 3) + 1 cycles 1, 2, 3, 4, 1 across calls, so four calls on one cell try all four sides.
     * Growth enters an empty cell or an 8 and appends the new cell to the list.
     */
    private boolean growAmoeba() {
        this.neighborIndex &= 3;
        ++this.neighborIndex;
        int target = this.amoebaCells[this.amoebaIndex] + this.directionOffsets[this.neighborIndex];
        byte tile = this.tiles[target];
        if (0 != tile && 8 != tile) {
            return false;
        } else {
            this.amoebaCells[this.amoebaCount++] = (short)target;
            this.setTile(target, (byte)22);
            return true;
        }
    }

    /**
     * Checks each cell once, starting after the shared cursor, and leaves the cursor where the
     * search stopped.
     */
    private boolean amoebaCanGrow() {
        if (this.amoebaCount >= this.amoebaMaxCells) {
            return false;
        }

		for (int i = 0; i < this.amoebaCount; ++i) {
            ++this.amoebaIndex;
            if (this.amoebaIndex >= this.amoebaCount) {
                this.amoebaIndex = 0;
            }

            short cell = this.amoebaCells[this.amoebaIndex];

            for (int side = 1; side <= 4; ++side) {
                byte tile = this.tiles[cell + this.directionOffsets[side]];
                if (0 == tile || 8 == tile) {
                    return true;
                }
            }
        }
		return false;
    }

    private boolean isEmpty(int index) {
        return 0 == this.tiles[index];
    }

    /**
     * Walkable cells are empty cells, 8, 18, 31 to 33, and 34 once the exit is open.
     */
    private boolean isPassable(int index) {
        byte tile = this.tiles[index];
        return 0 == tile || 8 == tile || 18 == tile || 31 == tile || 32 == tile || 33 == tile || 34 == tile && this.exitOpen;
    }

    /**
     * Starts an explosion in one cell unless it holds 17 or 34. A caught 22 flags the amoeba list
     * for rebuilding, a caught 30 gets bit 128 to chain, and a caught 4 gets bit 64 to leave an
     * 18. The neighbours are woken so the explosion stages run.
     */
    private void explodeCell(int index, short state) {
        byte tile = this.tiles[index];
        if (17 != tile && 34 != tile) {
            if (22 == tile) {
                this.amoebaDirty = true;
            } else if (30 == tile) {
                state = (short)(state | 128);
            } else if (4 == tile) {
                state |= 64;
            }

            this.tiles[index] = 9;
            this.tileStates[index] = state;
            this.markNeighborsDirty(index);
        }
    }

    /**
     * Explodes the 3 by 3 block around center; for example, center 100 covers 51 to 53, 99 to 101
     * and 147 to 149. The middle and bottom rows are skipped once they reach mapEnd. The center is
     * set directly, so a 30 or 4 at the center gets no chain flag or 18 flag.
     */
    private void spreadExplosion(int center, short state) {
        byte rowStride = 48;
        int index = center - rowStride - 1;
        this.explodeCell(index, state);
        ++index;
        this.explodeCell(index, state);
        ++index;
        this.explodeCell(index, state);
        if (center >= this.mapEnd) {
            return;
        }

        this.explodeCell(center - 1, state);
        byte tile = this.tiles[center];
        if (17 != tile && 34 != tile) {
            if (22 == tile) {
                this.amoebaDirty = true;
            }

            this.tiles[center] = 9;
            this.tileStates[center] = state;
            this.markDirty(center);
        }

        this.explodeCell(center + 1, state);
        index = center + rowStride - 1;
        if (index >= this.mapEnd) {
            return;
        }

        this.explodeCell(index, state);
        ++index;
        this.explodeCell(index, state);
        ++index;
        this.explodeCell(index, state);
    }

    /**
     * Pushes a resting 1 or 30 from one cell into an empty cell, on odd ticks only, so a push
     * needs the key held longer.
     */
    private boolean tryPush(int from, int to) {
        if (0 == (this.tickCount & 1)) {
            return false;
        } else if (0 != this.tiles[to]) {
            return false;
        } else {
            byte tile = this.tiles[from];
            if (1 != tile && 30 != tile) {
                return false;
            } else if (0 != (this.tileStates[from] & 32)) {
                return false;
            } else {
                this.moveTile(from, to);
                return true;
            }
        }
    }

    /**
     * Takes an item without moving the player. The exit cell stays in place but ends the level,
     * and falling items cannot be taken.
     */
    private boolean collectItem(int index) {
        byte tile = this.tiles[index];
        if (18 != tile && 8 != tile && 31 != tile && 32 != tile && 33 != tile && (34 != tile || ! this.exitOpen)) {
            return false;
        } else if (0 != (this.tileStates[index] & 32)) {
            return false;
        } else {
            if (34 != tile) {
                this.tiles[index] = 0;
            }

            this.markNeighborsDirty(index);
            if (18 == tile) {
                this.addGem();
            } else if (31 == tile) {
                ++this.itemCounts[1];
            } else if (32 == tile) {
                ++this.itemCounts[3];
            } else if (33 == tile) {
                ++this.itemCounts[4];
            } else if (34 == tile && this.exitOpen) {
                this.exitReached = true;
            }

            return true;
        }
    }

    /**
     * Starts a kick: a resting 1 or 30 gets bit 512 and a side direction and moves one cell, and
     * updatePhysics keeps it sliding until it is blocked.
     */
    private boolean tryKick(int from, int to) {
        if (0 != this.tiles[to]) {
            return false;
        } else {
            byte tile = this.tiles[from];
            if (1 != tile && 30 != tile) {
                return false;
            } else {
                short state = this.tileStates[from];
                if (0 != (state & 32)) {
                    return false;
                } else {
                    state = (short)(state | 512);
                    state = (short)(state & -16);
                    if (from < to) {
                        state = (short)(state | 2);
                    } else {
                        state = (short)(state | 4);
                    }

                    this.tileStates[from] = state;
                    this.moveTile(from, to);
                    return true;
                }
            }
        }
    }

    /**
     * Smash works only on tile 1. It explodes that one cell with state 16, which leaves it empty,
     * and uses one item 3.
     */
    private boolean trySmash(int index) {
        if (1 != this.tiles[index]) {
            return false;
        } else {
            this.explodeCell(index, (short)16);
            --this.itemCounts[3];
            return true;
        }
    }

    /**
     * Places a 30 in an empty cell with state 0 and marks it dirty so the next tick handles it;
     * this uses one item 1.
     */
    private boolean tryPlaceBomb(int index) {
        if (0 != this.tiles[index]) {
            return false;
        } else {
            byte bomb = 30;
            this.tiles[index] = bomb;
            this.tileStates[index] = 0;
            this.markDirty(index);
            --this.itemCounts[1];
            return true;
        }
    }

    /**
     * Turns the whole grid a quarter turn into the spare buffers, then swaps the buffers and the
     * dimensions. Clockwise, new row c, column r takes old row height-1-r, column c. Each stored
     * direction rotates with it and the falling bit is cleared. Cells outside the new size hold
     * 17, every cell becomes dirty, the amoeba list is rebuilt and one item 4 is used.
     */
    public void rotateMap(boolean turnRight) {
        int height = this.mapHeight;
        int width = this.mapWidth;
        byte[] oldTiles = this.tiles;
        byte[] newTiles = this.tilesBackup;
        short[] oldStates = this.tileStates;
        short[] newStates = this.tileStatesBackup;
        int length = newTiles.length;

        for (int i = 0; i < length; ++i) {
            newTiles[i] = 17;
            newStates[i] = 0;
        }

        for (int column = 0; column < width; ++column) {
            int target = column * 48;

            for (int row = 0; row < height; ++row) {
                byte tile;
                short state;
                int direction;
                if (turnRight) {
                    int source = (height - row - 1) * 48 + column;
                    tile = oldTiles[source];
                    state = oldStates[source];
                    direction = state & 15;
                    if (0 != direction) {
                        direction &= 3;
                        ++direction;
                    }
                } else {
                    int source = row * 48 + width - column - 1;
                    tile = oldTiles[source];
                    state = oldStates[source];
                    direction = state & 15;
                    if (0 != direction) {
                        --direction;
                        if (direction < 1) {
                            direction = 4;
                        }
                    }
                }

                // A cave 3 wide and 2 tall turned clockwise becomes 2 wide and 3 tall, and its new
                // top-left cell is the old bottom-left one.
                short rotatedState = (short)(state & -33 & -16 | direction);
                newTiles[target] = tile;
                newStates[target] = rotatedState;
                ++target;
            }
        }

        this.mapWidth = height;
        this.mapHeight = width;
        this.mapEnd = 48 * (this.mapHeight - 1) - 1;
        this.tiles = newTiles;
        this.tilesBackup = oldTiles;
        this.tileStates = newStates;
        this.tileStatesBackup = oldStates;
        this.amoebaDirty = true;

        for (int i = 0; i < this.dirtyBits.length; ++i) {
            this.dirtyBits[i] = -1;
        }

        --this.itemCounts[4];
    }

    /**
     * Each gem scores gemValue up to the goal and bonusValue after it. The exit opens exactly when
     * the count reaches the goal.
     */
    private void addGem() {
        if (this.collectedCount < this.gemGoal) {
            this.score += this.gemValue;
        } else {
            this.score += this.bonusValue;
        }

        ++this.collectedCount;
        if (this.collectedCount == this.gemGoal) {
            this.exitOpen = true;
            this.glowTicks = 4;
        }

        this.checkBonusLife();
    }

    /**
     * Moves one cell's contents and state. The direction bits are rewritten from the move and bit
     * 16 is set, so the object is not handled again this tick. The source becomes empty and
     * processed, and the 3 by 3 areas around both cells are woken.
     */
    private void moveTile(int from, int to) {
        short state = (short)((16 | this.tileStates[from]) & -16);
        if (to == from - 1) {
            state |= 4;
        } else if (to == from + 1) {
            state |= 2;
        } else if (to < from) {
            state |= 1;
        } else if (to > from) {
            state |= 3;
        }

        // the player picks up whatever lies on the target cell
        if (42 == this.tiles[from]) {
            switch (this.tiles[to]) {
                case 18:
                    this.addGem();
                    break;
                case 31:
                    ++this.itemCounts[1];
                    break;
                case 32:
                    ++this.itemCounts[3];
                    break;
                case 33:
                    ++this.itemCounts[4];
                    break;
                case 34:
                    this.exitReached = true;
                    break;
                default:
                    break;
            }
        }

        this.tiles[to] = this.tiles[from];
        this.tileStates[to] = state;
        this.markNeighborsDirty(to);
        this.tiles[from] = 0;
        this.tileStates[from] = 16;
        this.markNeighborsDirty(from);
    }

    private void updateEffects() {
        if (0 < this.emphasisTicks) {
            --this.emphasisTicks;
        }

        if (0 < this.glowTicks) {
            --this.glowTicks;
        }
    }

    /**
     * Wakes the 3 by 3 block around index. For index 100 it marks 99 to 101, then 51 to 53 (101 -
     * 50 = 51), then 147 to 149 (53 + 94 = 147).
     */
    private void markNeighborsDirty(int index) {
        int cell = index - 1;
        this.dirtyBits[cell >> 4] |= this.bitMasks[cell & 15];
        ++cell;
        this.dirtyBits[cell >> 4] |= this.bitMasks[cell & 15];
        ++cell;
        this.dirtyBits[cell >> 4] |= this.bitMasks[cell & 15];
        cell -= 50;
        this.dirtyBits[cell >> 4] |= this.bitMasks[cell & 15];
        ++cell;
        this.dirtyBits[cell >> 4] |= this.bitMasks[cell & 15];
        ++cell;
        this.dirtyBits[cell >> 4] |= this.bitMasks[cell & 15];
        cell += 94;
        this.dirtyBits[cell >> 4] |= this.bitMasks[cell & 15];
        ++cell;
        this.dirtyBits[cell >> 4] |= this.bitMasks[cell & 15];
        ++cell;
        this.dirtyBits[cell >> 4] |= this.bitMasks[cell & 15];
    }

    private void markDirty(int index) {
        this.dirtyBits[index >> 4] |= this.bitMasks[index & 15];
    }

    private void clearDirty(int index) {
        this.dirtyBits[index >> 4] &= ~this.bitMasks[index & 15];
    }

    private void setTile(int index, byte tile) {
        this.tiles[index] = tile;
        this.markDirty(index);
    }

    // Advances the two-byte pseudo-random generator used to fill caves
    private void stepRandom() {
        // Every intermediate is kept within an unsigned byte. When a sum overflows into bit 8, the
        // overflow is added back as a carry of 1.
        int highShifted = this.rngHigh << 7 & 0xff;
        int lowHalved = (this.rngLow & 0xff) >> 1 & 0xff;
        int lowSum = (this.rngLow << 7 & 0xff) + (this.rngLow & 0xff);
        int newLow = (lowSum & 0xff) + ((lowSum & 0xff00) != 0 ? 1 : 0) + 19;
        this.rngLow = (byte)(newLow & 0xff);
        int highSum = (this.rngHigh & 0xff) + ((newLow & 0xff00) != 0 ? 1 : 0) + highShifted;
        this.rngHigh = (byte)((highSum & 0xff) + ((highSum & 0xff00) != 0 ? 1 : 0) + lowHalved & 0xff);
    }

    /**
     * Fills generatedTiles with cave-file codes. Each cell starts as backgroundTile and takes
     * randomTiles[i] for the last i whose threshold exceeds rngHigh; thresholds 0, 60, 20, 0 with
     * a roll of 10 give randomTiles[2]. Seeding from rngSeed makes the result the same on every
     * load, and a ring of code 2 is written along the border.
     */
    private void generateTerrain() {
        this.rngHigh = 0;
        this.rngLow = (byte)this.rngSeed;

        for (int row = 0; row < this.mapHeight; ++row) {
            for (int column = 0; column < this.mapWidth; ++column) {
                int index = row * 48 + column;
                byte tile = this.backgroundTile;
                this.stepRandom();
                int roll = this.rngHigh & 255;

                for (int i = 0; i < 4; ++i) {
                    if (roll < this.randomThresholds[i]) {
                        tile = this.randomTiles[i];
                    }
                }

                this.generatedTiles[index] = tile;
            }
        }

        for (int column = 0; column < this.mapWidth; ++column) {
            this.generatedTiles[column] = 2;
            this.generatedTiles[(this.mapHeight - 1) * 48 + column] = 2;
        }

        for (int row = 0; row < this.mapHeight; ++row) {
            this.generatedTiles[row * 48] = 2;
            this.generatedTiles[row * 48 + this.mapWidth - 1] = 2;
        }

    }

    /**
     * Reads one cave record. It skips level - 1 earlier records by their lengths, and normal mode
     * stops skipping at 16, so every level from 17 up uses the 17th record. The header gives
     * version, width and height, followed by width * height codes, six limits and, from version 2,
     * the generation parameters. Codes are decoded in place, and cells coded -1 are then filled
     * from generateTerrain.
     */
    private void loadLevelFile(int level, boolean tutorial) throws IOException {
        String path = "/caves/" + (tutorial ? "tutorial" : "game");
        int skip = level - 1;
        if (! tutorial && skip > 16) {
            skip = 16;
        }

        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));

        // each cave record starts with its little-endian length
        for (int i = 0; i < skip; ++i) {
            for (short remaining = (short)(in.readUnsignedByte() | in.readUnsignedByte() << 8); remaining > 0; remaining -= in.skipBytes(remaining)) {
            }
        }

        // The current record's own length is read and ignored.
        in.readShort();
        byte version = in.readByte();
        byte width = in.readByte();
        byte height = in.readByte();

        // Clears the whole 48 by 48 grid, so cells beyond the cave size are empty.
        for (int i = 0; i < this.tiles.length; ++i) {
            this.tiles[i] = 0;
            this.tileStates[i] = 0;
        }

        for (int row = 0; row < height; ++row) {
            for (int column = 0; column < width; ++column) {
                this.tiles[row * 48 + column] = in.readByte();
            }
        }

        short time = in.readShort();
        short goal = in.readShort();
        short gemPoints = in.readShort();
        short bonusPoints = in.readShort();
        short wallTime = in.readShort();
        short threshold = in.readShort();
        if (version > 1) {
            this.backgroundTile = in.readByte();
            this.rngSeed = in.readByte() & 255;

            int i;
            for (i = 0; i < 4; ++i) {
                this.randomTiles[i] = in.readByte();
            }

            for (i = 0; i < 4; ++i) {
                this.randomThresholds[i] = in.readByte() & 255;
            }
        } else {
            this.backgroundTile = 0;
            this.rngSeed = 0;

            int i;
            for (i = 0; i < 4; ++i) {
                this.randomTiles[i] = 0;
            }

            for (i = 0; i < 4; ++i) {
                this.randomThresholds[i] = 0;
            }
        }

        in.close();
        this.mapWidth = width;
        this.mapHeight = height;
        this.mapEnd = 48 * (this.mapHeight - 1) - 1;
        this.timeLimit = time;
        this.gemGoal = goal;
        this.gemValue = gemPoints;
        this.bonusValue = bonusPoints;
        this.magicWallTime = wallTime;
        this.slowThreshold = threshold;

        int row;
        for (row = 0; row < height; ++row) {
            for (int column = 0; column < width; ++column) {
                int index = row * 48 + column;
                this.decodeTile(this.tiles[index], index, false);
            }
        }

        this.generateTerrain();

        for (row = 0; row < height; ++row) {
            for (int column = 0; column < width; ++column) {
                int index = row * 48 + column;
                this.decodeTile(this.generatedTiles[index], index, true);
            }
        }

    }

    /**
     * Turns a file code into the tile and state at index. Code -1 is kept as -1 to mark a cell for
     * generation, and with onlyIfUnset only cells marked that way are written.
     */
    private void decodeTile(byte code, int index, boolean onlyIfUnset) {
        byte tile = 0;
        short state = 0;
        if (onlyIfUnset && this.tiles[index] != -1) {
            return;
        }

        if (code == -1) {
            tile = -1;
        } else {
            tile = this.tileLookup[tileIndexMap[code]];
            state = tileValueMap[code];
        }

        this.tiles[index] = tile;
        this.tileStates[index] = state;
    }

}
