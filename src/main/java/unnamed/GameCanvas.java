/*
 * Runs the front-end menus on their own thread. After start, run offers high-score name entry when
 * the last game's score ranks, then loops over the main menu and its submenus, help pages, about
 * scroller and quit dialog until a choice ends it. Key events from the system thread only set
 * volatile flags and a rolling key history, which each menu loop polls and clears once per 66 ms
 * frame. Each loop draws through Screen under drawLock, then repaintNow forces paint, which hands
 * Screen the Graphics and flushes it under the same lock. The chosen action is packed into state
 * and running is cleared; run then shows the title screen and notifies waiters on the MIDlet lock.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import net.norvalix.boulderdash.BoulderDashMIDlet;

public final class GameCanvas extends Canvas implements GameScreen, Runnable {

	/** The running. */
	private boolean running;

	/** The midlet. */
	private MIDlet midlet;

	/** The display. */
	private Display display;

	/** The up image. */
	private Image imageUp;

	/** The down image. */
	private Image imageDown;

	/** The left image. */
	private Image imageLeft;

	/** The right image. */
	private Image imageRight;

	/** The state. */
	private int state = 5;

	/** The main menu items. */
	private final MenuItem[] mainMenuItems = new MenuItem[] {
			new MenuItem(this, 0, strings.getString(8)),
			new MenuItem(this, 1, strings.getString(9)),
			new MenuItem(this, 2, strings.getString(10)),
			new MenuItem(this, 3, strings.getString(11)),
			new MenuItem(this, 4, strings.getString(12)),
			new MenuItem(this, 5, strings.getString(6)) };

	/** The new game items. */
	private final MenuItem[] newGameItems = new MenuItem[] {
			new MenuItem(this, 0, strings.getString(16)),
			new MenuItem(this, 1, strings.getString(15)),
			new MenuItem(this, -1, strings.getString(19)) };

	/** The help items. */
	private final MenuItem[] helpItems = new MenuItem[] {
			new MenuItem(this, 0, strings.getString(13)),
			new MenuItem(this, 1, strings.getString(14)),
			new MenuItem(this, 2, strings.getString(15)),
			new MenuItem(this, -1, strings.getString(19)) };

	/** The confirm items. */
	private final MenuItem[] confirmItems = {
			new MenuItem(this, -1, strings.getString(19)),
			new MenuItem(this, 0, strings.getString(6)) };

	/** The about lines. */
	private final String[] aboutLines = new String[] {
			strings.getString(28),
			strings.getString(29),
			strings.getString(30),
			strings.getString(31),
			strings.getString(32),
			strings.getString(33),
			strings.getString(34),
			strings.getString(35),
			strings.getString(36),
			strings.getString(37),
			strings.getString(38),
			strings.getString(39),
			strings.getString(40),
			strings.getString(41),
			strings.getString(42),
			strings.getString(43),
			strings.getString(44),
			strings.getString(45),
			strings.getString(46),
			strings.getString(47),
			strings.getString(48),
			strings.getString(49),
			strings.getString(50),
			strings.getString(51),
			strings.getString(52),
			strings.getString(53),
			strings.getString(54),
			strings.getString(55),
			strings.getString(56),
			strings.getString(57),
			strings.getString(58),
			strings.getString(59) };

	/** The up pressed. */
	private volatile boolean upPressed;

	/** The right pressed. */
	private volatile boolean rightPressed;

	/** The down pressed. */
	private volatile boolean downPressed;

	/** The left pressed. */
	private volatile boolean leftPressed;

	/** The fire pressed. */
	private volatile boolean firePressed;

	/** The soft left pressed. */
	private volatile boolean softLeftPressed;

	/** The soft right pressed. */
	private volatile boolean softRightPressed;

	/** The numpad keys. */
	private volatile boolean key0Pressed, key1Pressed, key2Pressed, key3Pressed,
			key4Pressed, key5Pressed, key6Pressed, key7Pressed, key8Pressed,
			key9Pressed, starPressed, hashPressed;

	/** The key history. */
	private int[] keyHistory = new int[8];

	/** Score of the last game, checked against the high scores; -1 when none. */
	public static int pendingScore = -1;

	/** The score names. */
	private String[] scoreNames;

	/** The scores. */
	private int[] scores;

	/** The settings. */
	private OptionsStore settings = OptionsStore.getInstance();

	/** The game over. */
	private boolean gameOver;

	/** The frame counter. */
	private int frameCounter = 0;

	/** The draw lock. */
	private static final Object drawLock = new Object();

	/** The strings. */
	private static final StringTable strings = StringTable.getInstance();

	/**
	 * Init.
	 * 
	 * @param midlet
	 *            the midlet
	 */
	public void init(MIDlet midlet) {

		// init must run before start: it binds the display, prepares 11 score slots (slot 10 is a
		// scratch entry for a new score), and loads settings, saved high scores and the arrow
		// images.
		this.midlet = midlet;
		this.display = Display.getDisplay(midlet);
		this.gameOver = false;

		scoreNames = new String[11];
		scores = new int[11];

		// Only the ten visible slots get blank eight-space names and zero scores; enterName fills
		// slot 10 before any sort.
		for (int i = 0; i < 10; i++) {
			scoreNames[i] = padString(" ", 8);
			scores[i] = 0;
		}

		settings.load();
		settings.loadHighScores(scoreNames, scores);
		loadImages();
	}

	/**
	 * Load images.
	 */
	private void loadImages() {
		// Loads the four arrow images used by drawControls; a failure is only printed, and images
		// after the failing one are not assigned. showAbout and showHelpPages null these fields
		// and call this again to restore them.
		try {
			imageUp = Image.createImage("/images/up.png");
			imageDown = Image.createImage("/images/down.png");
			imageLeft = Image.createImage("/images/left.png");
			imageRight = Image.createImage("/images/right.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Start.
	 */
	public void start() {
		// Runs run() on a new thread; callers must have called init first so display and the
		// images are set.
		Thread t = new Thread(this);
		t.start();
	};

	/**
	 * Release.
	 */
	public void release() {
		// Only clears the flag; each loop sees it on its next pass, and run then does its shutdown
		// steps and returns.
		running = false;
	}

	/**
	 * Reset keys.
	 */
	private void resetKeys() {
		// Clears every key flag so a press that ended one screen is not read again by the next;
		// loops call it on entry and exit.
		softLeftPressed = softRightPressed
				= firePressed = leftPressed = downPressed = rightPressed = upPressed = key0Pressed = key1Pressed = key2Pressed = key3Pressed = key4Pressed = key5Pressed = key6Pressed = key7Pressed = key8Pressed = key9Pressed = starPressed = hashPressed = false;
	}

	/**
	 * Wait frame.
	 * 
	 * @param dt
	 *            the dt
	 */
	private void waitFrame(long dt) {
		// Once running is false the wait is skipped so loops exit promptly.
		if (!running) {
			return;
		}
		// dt is what remains of a 66 ms frame, e.g. 20 ms of drawing leaves 46 ms; if the frame
		// took longer, dt is negative, the deadline has already passed and the yielding busy wait
		// ends at once.
		long t0 = System.currentTimeMillis() + dt;
		idle();

		while (System.currentTimeMillis() < t0) {
			Thread.yield();
		}
	}

	/**
	 * Paint.
	 * 
	 * @param g
	 *            the g
	 */
	public void paint(Graphics g) {
		// Locked so a menu loop cannot draw into Screen while it is being flushed to this
		// Graphics.
		synchronized (drawLock) {
			Screen.setGraphics(g);

			// After run ends, gameOver makes each later paint draw the title screen with string
			// 20.
			if (gameOver) {
				Screen.drawTitleScreen(strings.getString(20), null);
			}

			Screen.flush();
			// frameCounter indexes Config.blinkPattern in every loop and gates the cheat check, so
			// blinking advances one step per painted frame.
			frameCounter++;
		}
	}

	/**
	 * Repaint now.
	 */
	private void repaintNow() {
		// serviceRepaints blocks until the pending paint has run, so each frame is flushed before
		// the loop waits.
		repaint();
		serviceRepaints();
	}

	/**
	 * Key pressed.
	 * 
	 * @param keyCode
	 *            the key code
	 */
	public void keyPressed(int keyCode) {
		// Key events arrive on the system event thread and are ignored until run sets running.
		if (!running) {
			return;
		}
		// Every press, including keys with no flag, enters the eight-entry history read by
		// checkCheat.
		recordKey(keyCode);

		// Key 5 is the fourth cheat key; with it already last in the history, the three before it
		// are compared with the first three cheat keys, and on a match it is not flagged, so it
		// cannot confirm a menu item partway through the sequence.
		if (keyCode == Canvas.KEY_NUM5) {
			int index = cheatCode.length;

			if (keyHistory[index - 2] == cheatCode[2] && keyHistory[index - 3]
					== cheatCode[1] && keyHistory[index - 4] == cheatCode[0]) {
				return;
			}
		}

		setKeyState(keyCode, true);
	}

	/**
	 * Key released.
	 * 
	 * @param keyCode
	 *            the key code
	 */
	public void keyReleased(int keyCode) {
		if (!running) {
			return;
		}
		// A release only clears the flag; releasing a key whose flag a loop already cleared
		// changes nothing.
		setKeyState(keyCode, false);
	}

	/**
	 * Sets the key state.
	 * 
	 * @param keyCode
	 *            the key code
	 * @param pressed
	 *            the pressed
	 */
	private void setKeyState(int keyCode, boolean pressed) {
		// Keypad codes are matched first, so digits, star and pound never reach getGameAction;
		// other codes map to game actions, with GAME_C and GAME_D also acting as fire.
		switch (keyCode) {
			// device specific soft key codes
			case -21:
				softLeftPressed = pressed;
				break;
			case -20:
				softRightPressed = pressed;
				break;
			case Canvas.KEY_POUND:
				hashPressed = pressed;
				break;
			case Canvas.KEY_STAR:
				starPressed = pressed;
				break;
			case Canvas.KEY_NUM0:
				key0Pressed = pressed;
				break;
			case Canvas.KEY_NUM1:
				key1Pressed = pressed;
				break;
			case Canvas.KEY_NUM2:
				key2Pressed = pressed;
				break;
			case Canvas.KEY_NUM3:
				key3Pressed = pressed;
				break;
			case Canvas.KEY_NUM4:
				key4Pressed = pressed;
				break;
			case Canvas.KEY_NUM5:
				key5Pressed = pressed;
				break;
			case Canvas.KEY_NUM6:
				key6Pressed = pressed;
				break;
			case Canvas.KEY_NUM7:
				key7Pressed = pressed;
				break;
			case Canvas.KEY_NUM8:
				key8Pressed = pressed;
				break;
			case Canvas.KEY_NUM9:
				key9Pressed = pressed;
				break;
			// Codes with no matching game action change no flag.
			default:
				switch (this.getGameAction(keyCode)) {
					case Canvas.UP:
						upPressed = pressed;
						break;
					case Canvas.LEFT:
						leftPressed = pressed;
						break;
					case Canvas.RIGHT:
						rightPressed = pressed;
						break;
					case Canvas.DOWN:
						downPressed = pressed;
						break;
					case Canvas.FIRE:
						firePressed = pressed;
						break;
					case Canvas.GAME_C:
					case Canvas.GAME_D:
						firePressed = pressed;
						break;
					default:
						break;
				}
				break;
		}
	}

	/**
	 * Record key.
	 * 
	 * @param keyCode
	 *            the key code
	 */
	private void recordKey(int keyCode) {
		// Shifts the history left and stores the new code last, so index 0 is the oldest of the
		// last eight presses; after 7 6 2 5 3 6 7 3 it equals cheatCode.
		int len = keyHistory.length;

		for (int i = 0; i < len - 1; i++) {
			keyHistory[i] = keyHistory[i + 1];
		}
		keyHistory[len - 1] = keyCode;
	}

	/** The cheat code. */
	private final int[] cheatCode = new int[] { Canvas.KEY_NUM7, Canvas.KEY_NUM6,
			Canvas.KEY_NUM2, Canvas.KEY_NUM5, Canvas.KEY_NUM3, Canvas.KEY_NUM6,
			Canvas.KEY_NUM7, Canvas.KEY_NUM3 };

	/**
	 * Check cheat.
	 * 
	 * @return 0 if the key history matches the cheat code, else -1
	 */
	private int checkCheat() {
		// Returns 0 only when all eight recorded keys equal cheatCode in order; runMenu turns that
		// 0 into its hidden result.
		for (int i = 0; i < cheatCode.length; i++) {
			if (keyHistory[i] != cheatCode[i]) {
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Gets the state.
	 * 
	 * @return the state
	 */
	public int getState() {
		// Once run has ended this holds the chosen action: 5 for quit (also the value before run
		// first sets it), 0x01000001 for continue, a 1-based level in bits 8 to 15 with bit 16 set
		// for tutorial levels, or 0xF000 from the cheat path.
		return state;
	}

	/**
	 * Draw controls.
	 */
	private void drawControls() {
		// Fills the 120x160 screen and places the up arrow at top left, the left and right arrows
		// below it at each edge and the down arrow at bottom left; imageUp must be loaded, since
		// its height positions the side arrows.
		Screen.setColor(0xCCFF66);
		Screen.setClip(0, 0, 120, 160);
		Screen.fillRect(0, 0, 120, 160);
		Screen.drawImage(imageUp, 0, 0, Graphics.TOP | Graphics.LEFT);
		Screen.drawImage(imageLeft, 0, imageUp.getHeight(), Graphics.TOP
				| Graphics.LEFT);
		Screen.drawImage(imageRight, 119, imageUp.getHeight(), Graphics.TOP
				| Graphics.RIGHT);
		Screen.drawImage(imageDown, 0, 159, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Run choice menu.
	 * 
	 * @return the int
	 */
	private int runChoiceMenu() {
		// Two-option quit dialog: returns 0 when the first option is confirmed, 1 when the second
		// is confirmed or soft-right is pressed, and the current selection if running goes false.
		Screen.setClip(0, 0, 120, 160);
		int selectedItem = 0;
		resetKeys();

		while (running) {
			long t0 = System.currentTimeMillis();

			// Confirm keys leave with the current choice; their flags are cleared by resetKeys
			// after the loop.
			if (softLeftPressed || firePressed || key5Pressed || starPressed) {
				break;
			}

			if (softRightPressed) {
				selectedItem = 1;
				break;
			}

			// With only two options, up and down both just toggle the selection.
			if (upPressed || key2Pressed || downPressed || key8Pressed) {
				key8Pressed = downPressed = key2Pressed = upPressed = false;
				if (selectedItem == 1) {
					selectedItem = 0;
				} else {
					selectedItem = 1;
				}
			}

			synchronized (drawLock) {
				Screen.drawFramedBox(20, 32, 80, 68, 0xCCFF66, 0);
				Screen.drawCenteredString(strings.getString(6) + "?", 36, 2);
				int dy = 50;

				for (int i = 0; i < 2; i++) {
					String s = (i == 0) ? strings.getString(154) : strings
							.getString(155);
					// Unselected options always show; the selected one blinks with the pattern and
					// uses color 2.
					boolean blink = Config.blinkPattern[frameCounter
							% Config.blinkPattern.length] | i != selectedItem;
					int color = (i == selectedItem) ? 2 : 0;
					dy += 8;
					int x = 60 - Screen.stringWidth(s) / 2;
					Screen.drawLabel(s, x, dy, blink, color);
				}
			}

			repaintNow();
			waitFrame(66L - (System.currentTimeMillis() - t0));
		}
		resetKeys();
		return selectedItem;
	}

	/**
	 * Run menu.
	 * 
	 * @param items
	 *            the items
	 * @return the int
	 */
	private int runMenu(MenuItem[] items) {
		// N is the number of visible rows, capped at 7, and scrollPosition is the first visible
		// item; e.g. a 17-item level menu gives N = 7. The result is the chosen item's index
		// field, not its position, or a cheat value whose low byte is 0x80.
		int len = items.length, N = (len > 7) ? 7 : len;
		int scrollPosition = 0, selectedItem = 0;
		resetKeys();

		while (running) {
			long t0 = System.currentTimeMillis();

			if (softLeftPressed || firePressed || key5Pressed || starPressed) {
				starPressed = key5Pressed = firePressed = softLeftPressed = false;
				break;
			}

			// Soft-right picks the last item, which is back (-1) in the submenus and quit (index
			// 5) on the main menu.
			if (softRightPressed) {
				selectedItem = len - 1;
				break;
			}

			if (upPressed || key2Pressed) {
				key2Pressed = upPressed = false;
				// Moves up, skipping disabled items; going above the first wraps to the last and
				// scrolls so the final N items show, e.g. 17 - 7 = 10.
				do {
					selectedItem--;
					if (selectedItem < 0) {
						selectedItem = len - 1;
						scrollPosition = len - N;
						if (scrollPosition < 0) {
							scrollPosition = 0;
						}
					}
				} while (!items[selectedItem].enabled);
			} else if (downPressed || key8Pressed) {
				key8Pressed = downPressed = false;
				// Going past the last wraps to the first item and resets the scroll to the top.
				do {
					selectedItem++;
					if (selectedItem >= len) {
						selectedItem = 0;
						scrollPosition = 0;
					}
				} while (!items[selectedItem].enabled);
			}

			// a completed cheat code on the main menu returns a hidden level selection
			if (0 == (frameCounter & 7) && mainMenuItems[0].equals(items[0])) {
				// The check runs every eighth frame, and only when items[0] is the same object as
				// mainMenuItems[0], which buildMainMenu keeps.
				int customLevelSelect = checkCheat();
				if (customLevelSelect >= 0) {
					// With checkCheat at 0 this is ((240 + 2 * 0) << 8) | 0x80 = 0xF080; the 0x80
					// low byte lets the end of this method and run tell it apart from ordinary
					// indexes.
					selectedItem = ((240 + 2 * customLevelSelect) << 8) | 0x80;
					break;
				}
			}

			synchronized (drawLock) {
				drawControls();
				int y = 64;
				// Keeps the selection inside the visible window by moving the window one row per
				// frame.
				if (selectedItem - scrollPosition >= N) {
					scrollPosition++;
				}

				if (selectedItem - scrollPosition < 0) {
					scrollPosition--;
				}

				int first = scrollPosition;

				// Arrows show when items lie above or below the window.
				if (first > 0) {
					Screen.drawArrow(2, 41, 57, false);
				}
				if (first + N < len) {
					Screen.drawArrow(3, 41, 127, false);
				}

				for (int i = 0; i < N; i++, first++) {
					String name = items[first].label;
					boolean isEnabled = items[first].enabled;
					boolean visible = Config.blinkPattern[frameCounter
							% Config.blinkPattern.length] | (first != selectedItem);
					// Color 2 marks the selected item, 1 a disabled one and 0 the rest.
					int color = (first == selectedItem) ? 2 : (isEnabled) ? 0 : 1;
					int x = 41 - Screen.stringWidth(name) / 2;
					Screen.drawLabel(name, x, y, visible, color);
					y += 9;
				}
			}

			repaintNow();
			waitFrame(66L - (System.currentTimeMillis() - t0));
		}
		idle();
		resetKeys();

		// Cheat results are returned as they are, because selectedItem is then not an array
		// position.
		if (0x80 == (selectedItem & 0xff)) {
			return selectedItem;
		}

		return items[selectedItem].index;
	}

	/**
	 * Enter name.
	 * 
	 * @param score
	 *            the score
	 */
	private void enterName(int score) {
		// currentChar picks one of 28 cells in a seven-column grid: cells 0 to 25 type A to Z,
		// cell 26 deletes the last character and cell 27 (string 18) ends entry. name holds eight
		// slots, with '-' marking empty ones.
		int currentChar = 0, currentPos = 0;
		char[] name = "--------".toCharArray();
		resetKeys();

		while (running) {
			long t0 = System.currentTimeMillis();

			// Up and down move a whole row of seven; the wrap below keeps currentChar in 0..27,
			// e.g. 24 + 7 = 31 becomes 3 and 3 - 7 = -4 becomes 24.
			if (downPressed || key8Pressed) {
				key8Pressed = downPressed = false;
				currentChar += 7;
			} else if (upPressed || key2Pressed) {
				key2Pressed = upPressed = false;
				currentChar -= 7;
			} else if (leftPressed || key4Pressed) {
				key4Pressed = leftPressed = false;
				currentChar--;
			} else if (rightPressed || key6Pressed) {
				key6Pressed = rightPressed = false;
				currentChar++;
			} else if (softLeftPressed || firePressed || key5Pressed || starPressed) {
				starPressed = key5Pressed = firePressed = softLeftPressed = false;
				if (currentChar == 27) {
					break;
				} else if (currentChar == 26) {
					// Erasing steps back and restores the '-' placeholder; at position 0 it does
					// nothing.
					if (currentPos > 0) {
						currentPos--;
						name[currentPos] = '-';
					}
				} else {
					// Typing stops at eight characters; after the eighth the cursor jumps to the
					// OK cell, so the next confirm ends entry.
					if (currentPos < 8) {
						name[currentPos++] = (char) ('A' + currentChar);
					}
					if (currentPos > 7) {
						currentChar = 27;
					}
				}
			}
			// 27 characters (the last one erases) plus the OK field
			if (currentChar > 27) {
				currentChar -= 28;
			} else if (currentChar < 0) {
				currentChar += 28;
			}

			String s1 = strings.getString(22);
			synchronized (drawLock) {
				Screen.setColor(0xCCFF66);
				Screen.setClip(0, 0, 120, 160);
				Screen.fillRect(0, 0, 120, 160);
				Screen.drawCenteredString(s1 + " " + formatNumber(score, 5), 5, 0);
				boolean blink = Config.blinkPattern[frameCounter
						% Config.blinkPattern.length];
				int k;
				for (k = 0; k < 27; k++) {
					int color = 0;
					if (currentChar == k) {
						color = 2;
					}
					// Cell k sits at column k % 7 and row k / 7, 10 pixels apart from (30, 22), so
					// the OK cell 27 lands at (90, 52).
					Screen.drawLabel(String.valueOf((char) ('A' + k)), 30 + 10
							* (k % 7), 22 + 10 * (k / 7),
							(currentChar == k) ? blink : true, color);
				}
				int color = 0;
				if (currentChar == k) {
					color = 2;
				}
				Screen.drawLabel(strings.getString(18), 30 + 10 * (k % 7), 22 + 10
						* (k / 7), (currentChar == k) ? blink : true, color);
				Screen.drawCenteredString(String.valueOf(name), 80, 0);
			}

			repaintNow();
			waitFrame(66L - (System.currentTimeMillis() - t0));
		}

		// Placeholders become spaces, then the entry goes into scratch slot 10 and the sort moves
		// it into rank; the lowest of the 11 ends in slot 10 and is not shown.
		for (int i = 0; i < 8; i++) {
			if (name[i] == '-') {
				name[i] = ' ';
			}
		}
		scores[10] = score;
		scoreNames[10] = new String(name);
		sortScores();
		settings.saveHighScores(scoreNames, scores);

		idle();
		resetKeys();
	}

	/**
	 * Show high scores.
	 */
	private void showHighScores() {

		// The table is drawn once; each frame only redraws the blinking prompt (string 23) in the
		// same spot.
		synchronized (drawLock) {
			Screen.setColor(0xCCFF66);
			Screen.setClip(0, 0, 120, 160);
			Screen.fillRect(0, 0, 120, 160);
			String title = strings.getString(10);
			Screen.drawCenteredString(title, 5, 0);
			// Ranks 1 to 9 start at x 10 and rank 10 at x 4, so its extra digit is drawn further
			// left.
			for (int i = 0; i < 10; i++) {
				// With 4 digits, 1234 gives "1234" and 56 gives "0056".
				String s = String.valueOf(1 + i) + ". "
						+ formatNumber(scores[i], 4) + " " + scoreNames[i];
				int x = (i < 9) ? 10 : 4;
				Screen.drawLabel(s, x, 26 + i * 8, true, 0);
			}
		}
		resetKeys();

		while (running) {
			long t0 = System.currentTimeMillis();

			// Flags were cleared just before, so only a press made after the table appears ends
			// it.
			if (isAnyKeyHeld()) {
				break;
			}

			synchronized (drawLock) {
				boolean blink = Config.blinkPattern[frameCounter
						% Config.blinkPattern.length];
				String s;
				int x, y;
				s = strings.getString(23);
				x = 60 - Screen.stringWidth(s) / 2;
				y = 116;
				Screen.drawLabel(s, x, y, blink, 2);
			}

			repaintNow();
			waitFrame(66L - (System.currentTimeMillis() - t0));
		}

		idle();
		resetKeys();
	}

	/**
	 * Checks if is high score.
	 * 
	 * @param score
	 *            the score
	 * @return true, if is high score
	 */
	private boolean isHighScore(int score) {
		// A score must be strictly greater than the tenth entry, so a tie does not qualify; it is
		// also stored in scratch slot 10, which enterName sets again.
		if (score <= scores[9]) {
			return false;
		}
		scores[10] = score;
		return true;
	}

	/**
	 * Sort scores.
	 */
	private void sortScores() {
		// Exchange sort of all 11 entries into descending order, swapping names with scores; e.g.
		// a new 500 in slot 10 with 300 in slot 9 rises to its rank, and the smallest of the 11
		// ends in slot 10.
		for (int i = 0; i < 10; i++) {
			for (int j = i + 1; j < 11; j++) {
				if (scores[j] > scores[i]) {
					String tmp = scoreNames[i];
					scoreNames[i] = scoreNames[j];
					scoreNames[j] = tmp;
					int n = scores[i];
					scores[i] = scores[j];
					scores[j] = n;
				}
			}
		}
	}

	/**
	 * Run.
	 */
	public void run() {
		// wait until the midlet's start time has passed
		while (System.currentTimeMillis() < BoulderDashMIDlet.lastTime) {
			Thread.yield();
		}

		// Keys are cleared and the canvas made current before running is set, so keyPressed drops
		// any earlier presses.
		resetKeys();
		display.setCurrent(this);
		running = true;

		// The last game's score is handled once: name entry and the table appear only when it
		// ranks, then pendingScore is reset so it is not offered again.
		if (pendingScore > 0 && isHighScore(pendingScore)) {
			enterName(pendingScore);
			showHighScores();
		}
		pendingScore = -1;

		// Each pass shows the main menu and dispatches on the low byte of the result; a choice
		// that starts or ends play packs its code into state and clears running, so the next pass
		// takes the exit branch.
		main: while (true) {
			if (!running) {
				// Shutdown drops the images, paints the title screen via gameOver and notifies the
				// MIDlet lock before the thread ends.
				imageRight = null;
				imageLeft = null;
				imageDown = null;
				imageUp = null;
				gameOver = true;
				repaintNow();
				idle();

				// tell the midlet that the menu has finished
				synchronized (BoulderDashMIDlet.lock) {
					BoulderDashMIDlet.lock.notifyAll();
				}
				return;
			}

			// Rebuilt each pass so the continue item's enabled flag follows the current save
			// record store.
			state = runMenu(buildMainMenu());

			switch (state & 0xff) {
				case 0:
					// Back (-1) returns to the main menu; back in a level list gives -1, leaves
					// the inner switch and shows this submenu again.
					while (running) {
						state = runMenu(newGameItems);
						if (-1 == state) {
							continue main;
						}

						switch (state) {
							case 0: {
								if (!running) {
									break;
								}
								// Sixteen game levels, each enabled only by its stored data; level
								// i becomes (i + 1) << 8, e.g. i = 2 gives 0x300.
								state = runMenu(buildLevelMenu(false, 16));
								if (-1 == state) {
									break;
								}
								state = ((1 + state) << 8) | 0;
								running = false;
								break;
							}
							case 1: {
								if (!running) {
									break;
								}

								// Ten tutorial levels, all enabled; bit 16 marks them, e.g. i = 0
								// gives 0x10100.
								state = runMenu(buildLevelMenu(true, 10));
								if (-1 == state) {
									break;
								}

								state = 0x10000 | ((1 + state) << 8) | 0;
								running = false;
								break;
							}
						}
					}
					break;
				case 1:
					// Continue a saved game; the item can only be selected when hasSaveGame
					// succeeded.
					state = 0x01000001;
					running = false;
					break;
				case 2:
					showHighScores();
					break;
				case 3:
					while (running) {
						// Help submenu: the first two items page through strings 60 to 69 and 70
						// to 75, and the third starts a tutorial level encoded as in the new-game
						// branch.
						state = runMenu(helpItems);
						if (-1 == state) {
							continue main;
						}

						switch (state) {
							case 0:
								showHelpPages(60, 10);
								break;
							case 1:
								showHelpPages(70, 6);
								break;
							case 2:
								if (!running) {
									break;
								}
								state = runMenu(buildLevelMenu(true, 10));
								if (-1 == state) {
									break;
								}
								state = 0x10000 | ((1 + state) << 8) | 0;
								running = false;
								break;
						}
					}
					break;
				case 4:
					showAbout();
					break;
				case 5:
					// Quits only when the first option is confirmed; otherwise the main menu shows
					// again.
					if (0 == runChoiceMenu()) {
						state = 5;
						running = false;
					}
					break;
				case 0x80:
					// Keeps bits 8 to 15 of the cheat result, so 0xF080 becomes 0xF000.
					state &= 0xff00;
					state |= 0;
					running = false;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Show about.
	 */
	private void showAbout() {
		// The arrow images are dropped to free memory before the tall about image is allocated, and
		// reloaded at the end.
		imageRight = null;
		imageLeft = null;
		imageDown = null;
		imageUp = null;
		// One 8-pixel row per line plus one spare: (1 + 32) * 8 = 264 pixels tall.
		Image img = createImageSafe(120, (1 + aboutLines.length) * 8);
		Graphics g = img.getGraphics();
		g.setClip(0, 0, img.getWidth(), img.getHeight());
		g.setColor(0xCCFF66);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		// When paragraph is non-zero, drawWrappedText gets 0 as its third argument, otherwise 2.
		// paragraph is 1 for the first line, for lines after index 2 or 3 and for lines after a
		// null entry, and 0 after any of the last six indexes; null lines draw nothing but still
		// take their row.
		int yoff = 0, paragraph = 1;

		for (int i = 0; i < aboutLines.length; i++) {
			String s = aboutLines[i];
			if (null != s) {
				Screen.drawWrappedText(g, s, (paragraph != 0) ? 0 : 2, true, yoff);
			}
			if (2 == i || 3 == i) {
				paragraph = 1;
			} else if (i >= aboutLines.length - 6) {
				paragraph = 0;
			} else {
				paragraph = (null == s) ? 1 : 0;
			}
			yoff += 8;
		}

		// Starts just below the screen and rises one pixel per frame, stopping once the bottom
		// passes the top (ypos at most -264, about 424 frames) or when any key is held.
		int ypos = 160;
		while (running) {
			long t0 = System.currentTimeMillis();

			synchronized (drawLock) {
				Screen.setClip(0, 0, 120, 160);
				Screen.setColor(0xCCFF66);
				Screen.fillRect(0, 0, 120, 160);
				Screen.drawImage(img, 0, ypos, Graphics.TOP | Graphics.LEFT);
			}

			repaintNow();
			waitFrame(66L - (System.currentTimeMillis() - t0));

			if (0 >= ypos + img.getHeight()) {
				break;
			}

			if (isAnyKeyHeld()) {
				break;
			}

			ypos--;
		}
		// The image is released before loadImages restores the arrow images that drawControls
		// needs.
		g = null;
		img = null;
		idle();
		loadImages();
		resetKeys();
	}

	/**
	 * Builds the main menu.
	 * 
	 * @return the menu item[]
	 */
	private MenuItem[] buildMainMenu() {
		// Copies the shared items, except item 1, which is rebuilt on each call with enabled set
		// from hasSaveGame.
		int len = mainMenuItems.length, n = 0;
		MenuItem[] list = new MenuItem[len];
		for (int i = 0; i < len; i++) {
			if (i == 1) {
				list[n++] = new MenuItem(this, mainMenuItems[i].index,
						mainMenuItems[i].label, hasSaveGame());
			} else {
				list[n++] = mainMenuItems[i];
			}
		}
		return list;
	}

	/**
	 * Builds the level menu.
	 * 
	 * @param tutorial
	 *            the tutorial
	 * @param levels
	 *            the levels
	 * @return the menu item[]
	 */
	private MenuItem[] buildLevelMenu(boolean tutorial, int levels) {
		// One extra slot holds the back item with index -1; level items carry 0-based indexes,
		// which run turns into 1-based codes.
		MenuItem[] list = new MenuItem[levels + 1];
		int size = 0;
		for (int i = 0; i < levels; i++) {
			String label = strings.getString(76) + " " + String.valueOf(1 + i);
			// Game levels are enabled only when their stored data entry is non-zero.
			boolean started = tutorial || settings.data[i] != 0;
			list[size++] = new MenuItem(this, i, label, started);
		}
		list[size] = new MenuItem(this, -1, strings.getString(19));
		return list;
	}

	/**
	 * Format number.
	 * 
	 * @param value
	 *            the value
	 * @param maxdigits
	 *            the maxdigits
	 * @return the string
	 */
	private String formatNumber(int value, int maxdigits) {
		// Zero-padded fixed width: the places from 10^4 down to 10 are emitted only when maxdigits
		// reaches their width, then the units digit, giving maxdigits digits for 1 to 5; e.g. 1234
		// with 5 gives "01234" and 12345 with 4 gives "2345".
		String s = "";

		int divisor = 10000;
		int digits = 5;
		while (divisor > 1) {
			if (maxdigits >= digits) {
				s = s + String.valueOf((char) ('0' + (value / divisor) % 10));
			}
			divisor /= 10;
			digits--;
		}
		return s + (value % 10);
	}

	/**
	 * Pad string.
	 * 
	 * @param s
	 *            the s
	 * @param size
	 *            the size
	 * @return the string
	 */
	private String padString(String s, int size) {
		// Appends spaces up to size; a longer string is returned unchanged, and null is treated as
		// a single space.
		if (null == s) {
			return padString(" ", size);
		}

		String str = s;
		while (str.length() < size) {
			str = str + " ";
		}
		return str;
	}

	/**
	 * Show help pages.
	 * 
	 * @param index0
	 *            the index0
	 * @param count
	 *            the count
	 */
	private void showHelpPages(int index0, int count) {
		// indexes keeps the offsets of non-null strings among the count entries from index0, so
		// missing strings are skipped as pages; N adds one page for Config.extraLabel when set.
		int[] indexes = new int[count];
		int n = 0;
		for (int j = 0; j < count; j++) {
			if (null != strings.getString(index0 + j)) {
				indexes[n++] = j;
			}
		}

		int N = n;
		if (null != Config.extraLabel) {
			N++;
		}
		imageRight = null;
		imageLeft = null;
		imageDown = null;
		imageUp = null;

		int index = 0, previous = -1;
		// The header reads page over total, e.g. "1/4".
		String header = String.valueOf(1 + index) + "/" + N;
		Image img = createImageSafe(120, 160);
		Graphics g = img.getGraphics();
		final int w = 120, h = 160, GAP = 8;
		int ypos = 0, fullHeight = 0;

		// Soft-right, fire, 5 or star leave the help; left wraps backward, and right or soft-left
		// step forward modulo N.
		while (running) {
			long t0 = System.currentTimeMillis();

			if (softRightPressed || firePressed || key5Pressed || starPressed) {
				break;
			}

			if (leftPressed || key4Pressed) {
				key4Pressed = leftPressed = false;

				index--;
				if (index < 0) {
					index = N - 1;
				}
			} else if (softLeftPressed || rightPressed || key6Pressed) {
				key6Pressed = rightPressed = softLeftPressed = false;

				index++;
				index %= N;
			} else if (upPressed || key2Pressed) {
				// Up and down scroll 2 pixels per frame while held, since their flags are not
				// cleared, clamped to 0..fullHeight - h + GAP; e.g. text 200 pixels tall gives at
				// most 200 - 160 + 8 = 48.
				ypos -= 2;
				if (ypos < 0) {
					ypos = 0;
				}
			} else if (downPressed || key8Pressed) {
				ypos += 2;
				if (ypos > fullHeight - h + GAP) {
					ypos = fullHeight - h + GAP;
					if (ypos < 0) {
						ypos = 0;
					}
				}
			}

			// The page image is rebuilt only when the page changes, resetting the scroll;
			// fullHeight is the text height returned by drawWrappedText.
			if (index != previous) {
				img = createImageSafe(w, h);
				g = img.getGraphics();
				g.setClip(0, 0, w, h);
				g.setColor(0xCCFF66);
				g.fillRect(0, 0, w, h);

				String text;
				if (null == Config.extraLabel || index != N - 1) {
					text = strings.getString(index0 + indexes[index]);
				} else {
					text = Config.extraLabel;
				}

				fullHeight = Screen.drawWrappedText(g, text, 0, false);
				header = String.valueOf(1 + index) + "/" + N;
				ypos = 0;
				previous = index;
			}

			boolean visible = Config.blinkPattern[frameCounter
					% Config.blinkPattern.length];
			int headerColor = visible ? 0 : 0xffffff;

			synchronized (drawLock) {
				// The top 8-pixel bar holds the page counter and left/right arrows; the text image
				// is drawn below it at GAP - ypos, with up or down arrows when more text lies
				// above or below.
				Screen.setClip(0, 0, 120, 8);
				Screen.setColor(0);
				Screen.fillRect(0, 0, 120, 8);
				Screen.drawCenteredString(header, 0, 0);
				Screen.setClip(0, 0, 120, 8);
				Screen.drawArrow(0, 1, 0, false);
				Screen.drawArrow(1, 110 + 3 + 1, 0, false);
				Screen.setClip(0, 8, 120, h - 8);
				Screen.setColor(0xCCFF66);
				Screen.fillRect(0, 8, 120, h - 8);
				Screen.drawImage(img, 0, GAP - ypos, Graphics.TOP | Graphics.LEFT);
				Screen.setClip(0, 0, 120, h);

				if (ypos > 0) {
					Screen.drawArrow(2, 110, 8 + 2, false);
				}

				if (ypos < fullHeight - h + GAP) {
					Screen.drawArrow(3, 110, 160 - 6, false);
				}
			}

			repaintNow();
			waitFrame(66L - (System.currentTimeMillis() - t0));
		}

		// The page image is released and the arrow images reloaded for the menus.
		header = null;
		idle();
		img = null;
		g = null;
		loadImages();
		resetKeys();
	}

	/**
	 * Checks for save game.
	 * 
	 * @return true, if successful
	 */
	private boolean hasSaveGame() {
		// True only when the "savegame" record store already exists (it is opened without
		// creating) and holds exactly two records; any error, such as a missing store, gives
		// false.
		boolean result = false;
		try {
			RecordStore rs = RecordStore.openRecordStore("savegame", false);
			if (2 == rs.getNumRecords()) {
				result = true;
			}
			rs.closeRecordStore();
		} catch (Throwable t) {
		}
		return result;
	}

	/**
	 * Checks if is any key held.
	 * 
	 * @return true, if is any key held
	 */
	private boolean isAnyKeyHeld() {
		// Non-short-circuit OR over all 19 key flags; any single held key makes it true.
		return key0Pressed | key1Pressed | key2Pressed | key3Pressed
				| key4Pressed | key5Pressed | key6Pressed | key7Pressed | key8Pressed
				| key9Pressed | firePressed | softLeftPressed | softRightPressed
				| leftPressed | upPressed | rightPressed | downPressed | starPressed
				| hashPressed;
	}

	/**
	 * Idle.
	 */
	private void idle() {
	};

	/**
	 * Creates the image safe.
	 * 
	 * @param w
	 *            the w
	 * @param h
	 *            the h
	 * @return the image
	 */
	private Image createImageSafe(int w, int h) {
		// Retries the allocation until it succeeds, swallowing errors such as running out of
		// memory; if running becomes false first, null is returned.
		Image img = null;

		while (running) {
			idle();
			try {
				img = Image.createImage(w, h);
				break;
			} catch (Throwable t) {
			}
		}
		return img;
	}
}
