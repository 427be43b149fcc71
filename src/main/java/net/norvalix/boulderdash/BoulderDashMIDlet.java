package net.norvalix.boulderdash;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.LoadingCanvas;
import unnamed.GameScreen;
import unnamed.GameScreen2;
import unnamed.GameCanvas;
import unnamed.StringTable;
import unnamed.Screen;
import unnamed.SplashCanvas;

/**
 * Runs screens one after another on its own thread: the splash once, then the level menu and the
 * game in turn until quit.
 */
public final class BoulderDashMIDlet extends MIDlet implements Runnable {

    private GameScreen currentScreen;
    private GameCanvas menu;
    private GameScreen2 gameCanvas = null;

    /**
     * Starts at -1 so the first advanceState shows the splash. After that the state cycles 1, 2,
     * 1, 2.
     */
    private int state = -1;

    /**
     * True when the last game's score is not offered for the high scores. Starts true so the first
     * menu never reads the score of a game canvas that is still null.
     */
    public static boolean unranked = true;

    private boolean running;

    public final static Object lock = new Object();
    public static long lastTime;

    /**
     * This methods is invoked by the application management software to start application.
     */
    public void startApp() {
        // if game canvas is present, send it "app resumed" signal
        // otherwise start the main thread if it is not running
        if (null != gameCanvas) {
            // A game screen exists, so this is a resume, not a first start.
            gameCanvas.requestPause(false);
        } else if (!running) {
            new Thread(this).start();
        }
    }

    /**
     * This methods is invoked by the application management software to pause application.
     */
    public void pauseApp() {
        // send "pause" signal to the game canvas
        if (null != gameCanvas) {
            gameCanvas.requestPause(true);
        }
    }    
    
    /**
     * This method is called by the MIDP runtime to release all resources
     * before exit.
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // refuse a conditional destroy request
        if (!unconditional) {
            // Throwing on a conditional request tells the runtime the MIDlet wants to keep
            // running.
            throw new MIDletStateChangeException();
        }
        // release any system resources consumed by the MIDlet
        if (null != currentScreen) {
            currentScreen.release();
        }
        
        // reset running flag to kill currently running thread
        running = false;
    }

    /**
     * Method which shuts down the application.
     */
    public void quit() {
        // kill currently running thread
        running = false;
        
        try {
            // With true, destroyApp never throws here; the catch only satisfies its signature.
            destroyApp(true);
        } catch (MIDletStateChangeException _e) {
        }
        notifyDestroyed();
    }

    private void advanceState() {
        try {
            state++;
            if (state > 2) {
                state = 1;
            }
            
            switch (state) {
                case 0:
                    // show the splash screen first
                    SplashCanvas splash = new SplashCanvas();
                    splash.init(this);
                    // register splash canvas as current screen
                    currentScreen = splash;
                    break;

                case 1:
                    // Stays -1 unless the last game left unranked false; then it takes that game's
                    // score.
                    int pending = -1;
                    // start with menu canvas
                    currentScreen = null;
                    if (!unranked) {
                        pending = gameCanvas.getScore();
                    }
                    gameCanvas = null;
                    menu = new GameCanvas();
                    GameCanvas.pendingScore = pending;
                    menu.init(this);
                    // register menu as current screen
                    currentScreen = menu;
                    break;
                    
                case 2:
                    // start game canvas
                    int action = menu.getState();
                    currentScreen = null;
                    boolean newGame = (0 == (action & 0xFF));
                    boolean resume = (1 == (action & 0xFF));
                    menu = null;
                    
                    // Any action byte other than 0 or 1 quits. Returning here skips showing a null
                    // screen.
                    if (!newGame && !resume) {
                        quit();
                        return;
                    }
                    
                    int level = (action >> 8) & 0xFF;
                    boolean tutorial = ((action >> 16) & 0x1) != 0;
                    // Ends up false only for a level of 16 or lower that is not a tutorial, and
                    // then the next menu receives the score.
                    unranked = tutorial | (level > 16);
                    
                    gameCanvas = new GameScreen2();
                    gameCanvas.startGame(this, Display.getDisplay(this), level, tutorial, resume);
                    // register game canvas as current screen
                    currentScreen = gameCanvas;
                    break;
            }
            
            // set specified screen as current canvas and
            // start it
            Display.getDisplay(this).setCurrent((Canvas) currentScreen);
            currentScreen.start();
        } catch (Exception e) {
            // On any failure the error stays on screen for ten seconds, then the MIDlet quits, as
            // no started screen is left to wake run.
            Display.getDisplay(this).setCurrent(new Alert("ERROR", e.getMessage(), null, AlertType.INFO));
            try { Thread.sleep(10000); } catch (InterruptedException _ie) { }
            quit();
            
        }
    }

    public void run() {
        running = true;
        LoadingCanvas loading = new LoadingCanvas();
        Display.getDisplay(this).setCurrent(loading);
        // here all heavy operations must be performed

        // let's scan string table and screen images
        StringTable.getInstance();
        Screen.loadImages();

        // kill loading canvas thread
        LoadingCanvas.running = false;

        while (running) {
            advanceState();
            
            synchronized(lock) {
                try {
                    // Each screen change waits here until some thread notifies lock. destroyApp
                    // clears running, so the loop stops after the next wake-up.
                    lock.wait();
                } catch (InterruptedException _e) { }
            }
        }
    }

}
