package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * This simple class just displays a progress bar on the empty screen.
 * Once loading operations has been done, thread must be stopped by changing
 * running variable to false. Thread just increases length of the black line
 * every 300 ms.
 */
public final class LoadingCanvas extends Canvas implements Runnable {

    public static boolean running;

    private int progress = 0;

    public LoadingCanvas() {
        // Set before the thread starts, so loading that ends first is not undone by the thread.
        running = true;
        new Thread(this).start();
    }

    public void paint(Graphics g) {
        g.setColor(0x000000);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        g.drawRect(10, 84, 100, 14);
        g.fillRect(12, 86, progress, 11);
    }

    public void run() {
        // The loop ends only when another thread clears running.
        while (running) {
            // Moves a third of the remaining distance to 94 each tick, with integer division: 0,
            // 31, 52, 66 and so on. It stalls at 92, where (94 - 92) / 3 is 0.
            progress += (94 - progress) / 3;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) { }
        }
    }

}
