/*
 * Shows a scrolling splash image and then a credits page on a worker thread. run repaints until
 * paint has handed Screen a Graphics. It then reveals the image in two bands, with pauses a key
 * press can cut short. Next it draws the credits into Screen's buffer, and finally it wakes
 * threads waiting on BoulderDashMIDlet.lock. paint and showCredits share lock, so drawing into the
 * buffer and copying it out never overlap.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import net.norvalix.boulderdash.BoulderDashMIDlet;

public final class SplashCanvas extends Canvas implements Runnable, GameScreen {

    private boolean ready = false;
    private MIDlet midlet;
    private Display display;
    private Image splashImage = null;
    private int splashWidth;
    private int splashOffset;
    private int splashY;
    private boolean keyDown = false;
    private boolean creditsShowing = false;
    private boolean skipRequested = false;
    private StringTable strings = StringTable.getInstance();
    private Object lock = new Object();
    
    public void init(MIDlet midlet) {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
    }

    public void start() {
        new Thread(this).start();
    }

    public void release() {
        ready = false;
    }
    
    public void run() {
        // paint records the device Graphics before ready is set, so this loop ends after the first
        // real paint.
        while (null == Screen.currentGraphics) {
            repaintNow();
            Thread.yield();
        }
        ready = true;
        try {
            splashImage = Image.createImage("/images/ic_fss.png");
            splashWidth = splashImage.getWidth();
            splashOffset = 0;
            splashY = 60;
            // Shows image rows 60 to 121 in a 62-pixel band; splashY then becomes 122, so the
            // second band starts where this one ended and runs to the bottom of the image.
            scroll(62);
            delay(2000L);
            waitForKeyRelease();
            scroll(splashImage.getHeight() - splashY);
            delay(2000L);
            waitForKeyRelease();            
            showCredits();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        splashImage = null;

        // Waiters are released only after the credits are shown or an exception ends the sequence.
        synchronized (BoulderDashMIDlet.lock) {
            BoulderDashMIDlet.lock.notifyAll();
        }
    }

    private void scroll(int end) {
        splashOffset = end;
        repaintNow();
        splashY += splashOffset;
    }
    
    private void delay(long time) {
        // Sleeps in 100 ms steps, so a pressed key ends the wait within one step; 2000 ms is at
        // most 20 steps.
        while (time > 0L && !keyDown) {
            try {
                time -= 100L;
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
            }
        }
    }

    private void waitForKeyRelease() {
        while (keyDown) {
            Thread.yield();
        }
    }
    
    private void repaintNow() {
        repaint();
        serviceRepaints();
        Thread.yield();
    }
    
    public void paint(Graphics g) {
        synchronized (lock) {
            Screen.setGraphics(g);

            // Before ready, and after release, paint only records the Graphics.
            if (!ready) {
                return;
            }
            if (!creditsShowing && !skipRequested) {
                Screen.setColor(0xffffff);
                Screen.setClip(0, 0, 120, 160);
                Screen.fillRect(0, 0, 120, 160);
            }

            if (!creditsShowing && null != splashImage) {
                // The clip is a band splashOffset high, centred on y 80, and the image is shifted
                // so that its row splashY lands at the top of the band.
                Screen.setClip(0, 80 - splashOffset / 2, 120, splashOffset);
                Screen.drawImage(splashImage, 60, 80 - splashOffset / 2 - splashY, Graphics.HCENTER | Graphics.TOP);
            }
            Screen.flush();
        }
    }

    public void keyPressed(int keyCode) {
        keyDown = true;
    }

    public void keyReleased(int keyCode) {
        keyDown = false;
    }
    
    private void showCredits() {
        creditsShowing = true;
        String[] credits = new String[] {
            strings.getString(135),
            strings.getString(136),
            strings.getString(137),
            strings.getString(138),
            strings.getString(139),
            strings.getString(140),
            strings.getString(141),
            strings.getString(142),
            strings.getString(143),
            strings.getString(144),
            strings.getString(145),
            strings.getString(146),
            strings.getString(147),
            strings.getString(148),
            strings.getString(149),
            strings.getString(150),
        };
        synchronized (lock) {
            Screen.setColor(0);
            Screen.setClip(0, 0, 120, 160);
            Screen.fillRect(0, 0, 120, 160);

            int y = 24;
            for (int i = 0; i < credits.length; i++) {
                String text = credits[i];
                if (null != text) {
                    Screen.drawCenteredString(text, y, 0);
                }
                y += 7;
            }
        }
        // creditsShowing is still true here, so paint skips the white fill and the splash image
        // and only copies out the credits.
        repaintNow();

        BoulderDashMIDlet.lastTime = 5000L + System.currentTimeMillis();
        keyDown = false;
        creditsShowing = false;
    }
}
