package game.engine.media;

import javax.microedition.lcdui.Font;

/**
 * Font wrapper: the text font of the game and its metrics. cellSize is the pitch of a text line.
 * While ready is set, the fixed metrics of setMetrics are the smallest widths a character is
 * measured with (a wide glyph for non-ASCII characters, a narrow one for ASCII).
 */
public class ColorScheme {
    /** The fixed metrics are valid and used for measuring. */
    public boolean ready;

    /** Pitch of one text line in pixels. */
    public int cellSize;

    private Font font;

    private int wideWidth;

    private int narrowWidth;

    public ColorScheme(Font font) {
        this.font = font;
        // The line pitch starts as the font height until setMetrics replaces it.
        this.cellSize = font.getHeight();
    }

    /**
     * Fixed metrics: line pitch, width of a wide (CJK) glyph, width of a narrow (ASCII) glyph,
     * and the row height (20; nothing in the game reads it).
     */
    public void setMetrics(byte cell, byte wide, byte narrow, byte row) {
        // The row argument is dropped. setMetrics does not set ready, so the fixed widths apply
        // only once the caller sets it.
        cellSize = cell;
        wideWidth = wide;
        narrowWidth = narrow;
    }

    public Font getFont() {
        return font;
    }

    public int charWidth(char c) {
        int w = font.charWidth(c);
        if (ready) {
            // The fixed width only raises a glyph's width and never lowers it: a font width of 6
            // with narrowWidth 7 gives 7.
            int fixed = c < 0x80 ? narrowWidth : wideWidth;
            if (fixed > w) {
                w = fixed;
            }
        }
        return w;
    }

    public int stringWidth(String s) {
        if (!ready) {
            // Without fixed metrics the font measures the whole string itself.
            return font.stringWidth(s);
        }
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }
}
