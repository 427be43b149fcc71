/*
 * Draws the game's 120x160 display into an off-screen buffer and copies it to the device in one
 * step. A singleton, built when the class is first used, loads the bitmap font, its per-glyph
 * metrics and the title and arrow images. loadImages must run before the tile, player, item and
 * icon helpers are used. setGraphics must supply the device Graphics before flush copies the
 * buffer out.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Screen {

    /**
     * Built during class initialization, so the constructor runs on first use of any static
     * member; the fields below have no initializers, so the values it assigns are kept.
     */
    private static final Screen instance = new Screen();
    
    /**
     * Four bytes per glyph: the x and y of its cell in the font image, then its width and height;
     * 256 bytes cover 64 glyphs, characters 32 to 95.
     */
    private static byte[] fontData;
    public static Graphics graphics;
    public static Image fontImage;
    private static Image rockfordImage;
    private static Image tilesImage;
    private static Image iconsImage;
    public static Image arrowsImage;
    private static Image itemsImage;
    private static Image titleImage;
    /**
     * The font image holds three styles stacked vertically; this is the height of one style, and
     * the font argument picks the row.
     */
    private static int fontRowHeight;
    private static Image backBuffer;
    public static Graphics currentGraphics;
    
    private Screen() {
        fontData = new byte[256];
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/misc/font_5px_outline.dat"));
            dis.readFully(fontData);
            dis.close();
            arrowsImage = Image.createImage("/images/arrows.png");
            titleImage = Image.createImage("/images/title.png");
            fontImage = Image.createImage("/images/font5px_outline.png");
            fontRowHeight = fontImage.getHeight() / 3;
            // A 16-pixel margin on the top and left keeps drawing at negative coordinates, down to
            // -16, inside the buffer.
            backBuffer = Image.createImage(120 + 16, 160 + 16);
            graphics = backBuffer.getGraphics();
            graphics.translate(16, 16);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public static void setGraphics(Graphics graphics) {
        currentGraphics = graphics;
    }
    
    public static void flush() {
        // The buffer is drawn at -16,-16 to undo the margin, and the clip limits output to the
        // 120x160 screen.
        currentGraphics.setClip(0, 0, 120, 160);
        currentGraphics.drawImage(backBuffer, -16, -16, Graphics.TOP | Graphics.LEFT);
    }
    
    public static void loadImages() {
        try {
            tilesImage = Image.createImage("/images/tiles16x16.png");
            rockfordImage = Image.createImage("/images/rockford16x19.png");
            itemsImage = Image.createImage("/images/items15.png");
            iconsImage = Image.createImage("/images/icons2.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }        
    }
    
    private static int drawChar(int ch, int x, int y, int font) {
        if (ch >= 'a') {
            ch -= 32;
        }
        // Lower case folds onto upper case, then 32 is subtracted to get the glyph index; for 'a'
        // (97), 97-32 = 65 and 65-32 = 33, so its metrics are bytes 132 to 135.
        ch -= 32;
        int idx = ch << 2;
        byte width = fontData[2 + idx];
        // A zero width marks a missing glyph: nothing is drawn and x does not advance.
        if (0 == width) {
            return width;
        }
        byte height = fontData[idx + 3];
        byte charX = fontData[idx + 0];
        int charY = fontData[idx + 1] + fontRowHeight * font;
        if (32 != ch) {
            setClip(x, y, width, height);
            graphics.drawImage(fontImage, x - charX, y - charY, Graphics.TOP | Graphics.LEFT);
        }
        // Neighbouring glyphs share one column of their outlines, so the pen advances one less
        // than the width.
        return width - 1;
    }

    public static void drawString(String s, int x, int y, int font) {
        if (null == s) {
            return;
        }
        for (int idx = 0; idx < s.length(); idx++) {
            // Glyphs are drawn only while x is between -7 and 119. Outside that x still advances by
            // the glyph's width, as stringWidth counts it.
            if (x > -8 && x < 120) {
                x += drawChar(s.charAt(idx), x, y, font);
            } else {
                x += charWidth(s.charAt(idx)) - 1;
            }
        }
    }

    public static void drawLabel(String label, int x, int y, boolean visible, int font) {
        if (null == label) {
            return;
        }
        if (visible) {
            drawString(label, x, y, font);
        } else {
            // A hidden label is drawn as a filled bar one pixel wider than its text, not as
            // text.
            int w = 1 + stringWidth(label);
            graphics.setColor(0xCCFF66);
            setClip(x, y, w, 7);
            graphics.fillRect(x, y, w, 7);
        }
    }
    
    public static void drawCenteredString(String s, int y, int font) {
        if (null == s) {
            return;
        }
        // 60 is half the screen width; a 41-pixel string starts at 60-20 = 40.
        int x = 60 - stringWidth(s) / 2;
        drawString(s, x, y, font);
    }
    
    public static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public static void drawFramedBox(int x, int y, int w, int h, int color, int frame) {
        // drawRect covers w+1 by h+1 pixels, so the clip is one pixel larger than the fill.
        setClip(x, y, w + 1, h + 1);
        setColor(color);
        graphics.fillRect(x, y, w, h);
        if (color != frame) {
            setColor(frame);
            graphics.drawRect(x, y, w, h);
        }
    }

    public static int stringWidth(String s) {
        if (null == s) {
            return 0;
        }
        // Each glyph adds width-1 for the shared column, and the start value of 1 restores the
        // last glyph's full width: two 5-pixel glyphs give 1+4+4 = 9.
        int w = 1;
        for (int idx = 0; idx < s.length(); idx++) {
            w += charWidth(s.charAt(idx)) - 1;
        }
        return w;
    }
    
    public static int charWidth(char ch) {
        // the font only holds upper case glyphs, as in drawChar
        if (ch >= 'a') {
            ch -= 32;
        }
        return fontData[2 + ((ch - 32) << 2)];
    }
    
    public static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public static void drawRockford(int idx, int x, int y) {
        setClip(x, y, 16, 19);
        // Frames are stacked vertically in 19-pixel steps; shifting the strip up by idx*19 under a
        // one-frame clip shows frame idx, so frame 2 is drawn from y-38. drawTile and drawItem do
        // the same with 16 and 15 pixels.
        graphics.drawImage(rockfordImage, x, y - idx * 19, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawTile(int idx, int x, int y) {
        setClip(x, y, 16, 16);
        graphics.drawImage(tilesImage, x, y - idx * 16, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawItem(int idx, int x, int y) {
        setClip(x, y, 15, 15);
        graphics.drawImage(itemsImage, x, y - idx * 15, Graphics.TOP | Graphics.LEFT);
    }
    
    public static void drawIcon(int idx, int x, int y) {
        // Icon rows wrap every nine indices; only index 2 itself, not 11, gets the 14-pixel width,
        // and the rest are 10 wide.
        int icony = idx % 9;
        setClip(x, y, 2 == idx ? 14 : 10, 9);
        graphics.drawImage(iconsImage, x, y - icony * 9, Graphics.TOP | Graphics.LEFT);
    }

    // L R U D
    public static void drawArrow(int idx, int x, int y, boolean pressed) {
        int arrowy, arrowx, arroww, arrowh;
        // Pressed arrows sit 18 pixels lower in the image; left and right are 5x8 side by side at
        // the top, and up and down are 10x5 at rows 8 and 13, so a pressed down arrow comes from
        // row 31.
        arrowy = pressed ? 18 : 0;
        arroww = 5;
        arrowh = 8;
        arrowx = 0;
        switch (idx) {
            case 1: // R
                arrowx += 5;
                break;
            case 2: // U
                arroww = 10;
                arrowh = 5;
                arrowy += 8;
                break;
            case 3: // D
                arroww = 10;
                arrowh = 5;
                arrowy += 13;
                break;
            case 0: // L
            default:
                break;
        }
        setClip(x, y, arroww, arrowh);
        graphics.drawImage(arrowsImage, x - arrowx, y - arrowy, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawNumber(int number, int x, int y, int maxdigits, int font) {
        int digits = 5;
        // Each digit from ten-thousands down to tens is drawn only when maxdigits reaches its
        // position, leading zeros included, and the units digit always is: 427 with maxdigits 3
        // gives 427, 42 gives 042, and 427 with maxdigits 2 gives 27.
        for (int div = 10000; div > 1; div /= 10) {
            if (maxdigits >= digits) {
                x += drawChar('0' + (number / div % 10), x, y, font);
            }
            digits--;
        }
        drawChar('0' + number % 10, x, y, font);
    }

    public static void setColor(int rgb) {
        graphics.setColor(rgb);
    }
    
    public static void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }
    
    public static void translate(int x, int y) {
        graphics.translate(x, y);
    }    
    
    public static int drawWrappedText(Graphics g, String text, int font, boolean center) {
        return drawWrappedText(g, text, font, center, 2);
    }

    public static int drawWrappedText(Graphics g, String text, int font, boolean center, int y) {
        int L = text.length();
        // Centering uses the width of the whole text, markers included, and only the first line is
        // offset.
        int x = center ? 60 - stringWidth(text) / 2 : 0;
        for (int idx = 0; idx < L; idx++) {
            char ch = text.charAt(idx);
            if ('@' == ch) {
                x = 0;
                y += 8;
            } else if ('$' == ch) {
                // jump to next 12px block
                int block = x / 12;
                block++;
                // Always moves forward: x=13 goes to 24, and x=24 goes to 36.
                x = block * 12;
            } else {
                x += drawGlyph(ch, g, x, y, font);
            }
        }
        // A partly filled last line still counts, so the returned y lies just below the text,
        // ready for the next call.
        if (x > 0) {
            y += 8;
        }
        return y;
    }

    /**
     * Same glyph lookup as drawChar, but it draws to the given Graphics instead of the back
     * buffer.
     */
    private static int drawGlyph(char ch, Graphics g, int x, int y, int font) {
        if (ch >= 'a') {
            ch -= 32;
        }
        ch -= 32;
        int idx = ch << 2;
        byte width = fontData[2 + idx];
        if (0 == width) {
            return width;
        }
        byte height = fontData[idx + 3];
        byte charX = fontData[idx + 0];
        int charY = fontData[idx + 1] + fontRowHeight * font;
        if (' ' != ch) {
            g.setClip(x, y, width, height);
            g.drawImage(fontImage, x - charX, y - charY, Graphics.TOP | Graphics.LEFT);
        }
        return width - 1;
    }
    
    public static void drawTitleScreen(String line1, String line2) {
        setColor(0);
        setClip(0, 0, 120, 160);
        fillRect(0, 0, 120, 160);
        drawImage(titleImage, 60, 0, Graphics.TOP | Graphics.HCENTER);
        // The first line goes at y 70 and the second 10 pixels below; with no first line, the
        // second takes y 70.
        int y = 70;
        if (null != line1) {
            drawCenteredString(line1, y, 0);
            y += 10;
        }
        if (null != line2) {
            drawCenteredString(line2, y, 0);
        }
    }
}
