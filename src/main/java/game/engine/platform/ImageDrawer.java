package game.engine.platform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text box for short[] text (one UTF-16 char code per element). Every glyph takes one fixed cell
 * of the size given to setPalette; setText wraps the text to a width, breaks it at '\n' (10) and
 * pages it to a height; draw shows the current page in the caller's pen colour. A code
 * 1 .. palette.length - 1 (other than 10) takes no cell and switches the colour to palette[code]
 * for the rest of its line.
 *
 * Strings file (loadStrings, e.g. /str.txt): UTF-8 text, one row per line ('\n' ends a row, '\r'
 * is dropped); row i of the table is line i of the file.
 */
public class ImageDrawer {
    /**
     * While this is null no code counts as a colour code, so every char takes a cell.
     */
    private static int[] palette;

    private static int cellWidth = 14;

    private static int cellHeight = 14;

    private short[] text;

    // 2 ints per laid-out line: first index, end index (exclusive) in text
    private int[] lineBounds;

    private int count;

    private int linesPerPage = 1;

    private int page;

    private int pitch;

    public ImageDrawer() {
    }

    /** Colour table of the inline codes and the glyph cell size; set before any setText. */
    public static void setPalette(int[] colors, int cellW, int cellH) {
        palette = colors;
        cellWidth = cellW;
        cellHeight = cellH;
    }

    /** Reads a strings file (see the class comment): row i becomes short[] i. */
    public static short[][] loadStrings(String path) throws IOException {
        InputStream is = ImageDrawer.class.getResourceAsStream(path);
        if (is == null) {
            throw new IOException("missing resource " + path);
        }
        byte[] data;
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            int n;
            while ((n = is.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
            }
            data = buf.toByteArray();
        } finally {
            is.close();
        }
        Vector rows = new Vector();
        // A row can never hold more chars than the file has bytes, so this one buffer never grows;
        // it is reused for every row and copied out at each '\n'.
        short[] row = new short[data.length];
        int len = 0;
        int i = 0;
        while (i < data.length) {
            int b = data[i] & 0xff;
            int c;
            // One-, two- and three-byte UTF-8 sequences; continuation bytes are not checked.
            // Example: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
            if (b < 0x80) {
                c = b;
                i++;
            } else if (b < 0xe0 && i + 1 < data.length) {
                c = ((b & 0x1f) << 6) | (data[i + 1] & 0x3f);
                i += 2;
            } else if (i + 2 < data.length) {
                c = ((b & 0x0f) << 12) | ((data[i + 1] & 0x3f) << 6) | (data[i + 2] & 0x3f);
                i += 3;
            } else {
                // A multi-byte sequence cut off by the end of the data stops decoding; the rows
                // read so far are kept.
                break;
            }
            if (c == '\n') {
                rows.addElement(copy(row, len));
                len = 0;
            } else if (c != '\r' && c != 0xfeff) {
                row[len++] = (short) c;
            }
        }
        // A last line without '\n' is still a row. A file ending in '\n' gains no empty row, but
        // an empty line in the middle gives an empty row.
        if (len > 0) {
            rows.addElement(copy(row, len));
        }
        short[][] table = new short[rows.size()][];
        rows.copyInto(table);
        return table;
    }

    /** One unwrapped line of text at (x, y), MIDP anchor (0 = TOP|LEFT). */
    public static void drawLine(Canvas2 g, short[] line, int x, int y, int anchor) {
        if (line == null) {
            return;
        }
        int w = 0;
        for (int i = 0; i < line.length; i++) {
            if (!isColorCode(line[i])) {
                w += cellWidth;
            }
        }
        // HCENTER is tested before RIGHT, so an anchor with both centres. Example: 5 glyphs in
        // 14-pixel cells give w = 70, and HCENTER moves x left by 35.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= cellHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= cellHeight;
        }
        // Colour codes change the pen, so it is put back afterwards.
        int pen = g.getColor();
        drawRange(g, line, 0, line.length, x, y);
        g.setColor(pen);
    }

    /** Empties the box. */
    public void clear() {
        text = null;
        lineBounds = null;
        count = 0;
        page = 0;
    }

    /**
     * Wraps text (null = empty) to width pixels and pages it to height pixels; spacing is added
     * to the glyph height to give the line pitch (it may be negative). flag is accepted for the
     * callers' signature and changes nothing.
     */
    public void setText(short[] newText, int width, int height, boolean flag, int spacing) {
        clear();
        text = newText == null ? new short[0] : newText;
        // At least one column, so a width below one cell still places a glyph per line and the
        // wrap loop moves on. Example: width 100 with 14-pixel cells gives 7 columns.
        int columns = width / cellWidth;
        if (columns < 1) {
            columns = 1;
        }
        // Each char ends at most one line and the tail adds one more, so 2 * (length + 1) ints
        // always fit.
        int[] bounds = new int[2 * (text.length + 1)];
        int start = 0;
        int cells = 0;
        for (int i = 0; i < text.length; i++) {
            // The '\n' itself belongs to no line. Consecutive '\n' give empty lines.
            if (text[i] == '\n') {
                bounds[2 * count] = start;
                bounds[2 * count + 1] = i;
                count++;
                start = i + 1;
                cells = 0;
            } else if (!isColorCode(text[i])) {
                // The line already holds columns glyphs, so this glyph starts the next line (start
                // = i, not i + 1).
                if (cells == columns) {
                    bounds[2 * count] = start;
                    bounds[2 * count + 1] = i;
                    count++;
                    start = i;
                    cells = 0;
                }
                cells++;
            }
        }
        // Text ending in '\n' gets no empty last line; empty text gives count 0.
        if (start < text.length) {
            bounds[2 * count] = start;
            bounds[2 * count + 1] = text.length;
            count++;
        }
        lineBounds = bounds;
        // Pitch is kept at least 1, so a negative spacing cannot make the division below fail.
        // Example: cell 14 with spacing 2 gives pitch 16; height 100 then gives 6 lines per page.
        pitch = cellHeight + spacing;
        if (pitch < 1) {
            pitch = 1;
        }
        linesPerPage = height / pitch;
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
    }

    /** Draws the current page with its top-left corner at (x, y). */
    public void draw(Canvas2 g, int x, int y) {
        if (text == null) {
            return;
        }
        int pen = g.getColor();
        int first = page * linesPerPage;
        for (int n = 0; n < linesPerPage && first + n < count; n++) {
            int line = first + n;
            drawRange(g, text, lineBounds[2 * line], lineBounds[2 * line + 1], x, y + n * pitch);
            // The pen is reset after every line, so a colour code lasts only to the end of its
            // line.
            g.setColor(pen);
        }
    }

    /** Width of one glyph cell. */
    public int getWidth() {
        return cellWidth;
    }

    /** Number of laid-out lines. */
    public int getCount() {
        return count;
    }

    /** True while a page follows the current one. */
    public boolean hasNext() {
        return (page + 1) * linesPerPage < count;
    }

    /** Next page; after the last page it goes back to the first. */
    public void nextPage() {
        if (hasNext()) {
            page++;
        } else {
            page = 0;
        }
    }

    /** Frees the text. */
    public void dispose() {
        clear();
    }

    private static void drawRange(Canvas2 g, short[] chars, int from, int to, int x, int y) {
        for (int i = from; i < to; i++) {
            // Masking is needed because short is signed: codes above 0x7FFF are stored as negative
            // values.
            int c = chars[i] & 0xffff;
            if (isColorCode(c)) {
                g.setColor(palette[c]);
            } else {
                // Each glyph is centred horizontally in its cell, with its top at y.
                g.drawChar((char) c, x + cellWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                x += cellWidth;
            }
        }
    }

    private static boolean isColorCode(int c) {
        c &= 0xffff;
        // Code 10 and code 0 are never colour codes, and every code is below palette.length, so
        // palette[c] is in range.
        return c != '\n' && c > 0 && palette != null && c < palette.length;
    }

    private static short[] copy(short[] row, int len) {
        short[] r = new short[len];
        System.arraycopy(row, 0, r, 0, len);
        return r;
    }
}
