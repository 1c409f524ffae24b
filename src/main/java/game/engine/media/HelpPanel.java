package game.engine.media;

import java.util.Vector;

import game.engine.platform.Canvas2;

/**
 * Paged text panel for String text. setText wraps the text to a width with the font of the
 * shared ColorScheme and splits it into pages of height / cellSize lines; draw shows the current
 * page in the caller's pen colour. A character whose code is 1 .. colors.length - 1 (other than
 * '\n', which breaks the line) switches the colour to colors[code] for the rest of its line.
 */
public class HelpPanel {
    private static ColorScheme scheme;

    private static int[] colors;

    // laid-out lines; null while the panel is empty
    private String[] lines;

    private int linesPerPage = 1;

    private int page;

    private int pageCount;

    public HelpPanel() {
    }

    /** The font used to wrap and measure, and the colour table of the inline colour codes. */
    public static void setColors(ColorScheme font, int[] colorTable) {
        scheme = font;
        colors = colorTable;
    }

    /** Empties the panel and goes back to the first page. */
    public void clear() {
        lines = null;
        page = 0;
        pageCount = 0;
    }

    /**
     * Wraps text to width pixels and pages it to height pixels. flag and mode are accepted for
     * the callers' signature; every caller passes false and 0 and they change nothing.
     */
    public void setText(String text, int width, int height, boolean flag, int mode) {
        if (text == null) {
            text = "";
        }
        Vector out = new Vector();
        int start = 0;
        int lineWidth = 0;
        int lastSpace = -1;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\n') {
                out.addElement(text.substring(start, i));
                i++;
                start = i;
                lineWidth = 0;
                lastSpace = -1;
                continue;
            }
            // Colour codes take no width because drawLine never draws them.
            int w = isColorCode(c) ? 0 : measure(c);
            // The i > start test keeps at least one character per line, so a glyph wider than
            // width still gets its own line and the loop moves on.
            if (lineWidth + w > width && i > start) {
                // break after the last space of the line if there is one, else before this char
                int end = (c != ' ' && lastSpace > start) ? lastSpace : i;
                out.addElement(text.substring(start, end));
                start = end;
                // Spaces at a wrap point are dropped instead of starting the next line.
                while (start < text.length() && text.charAt(start) == ' ') {
                    start++;
                }
                i = start;
                lineWidth = 0;
                lastSpace = -1;
                continue;
            }
            if (c == ' ') {
                lastSpace = i;
            }
            lineWidth += w;
            i++;
        }
        // A text ending in '\n' adds no empty last line, and an empty text yields zero lines.
        if (start < text.length()) {
            out.addElement(text.substring(start));
        }
        lines = new String[out.size()];
        out.copyInto(lines);
        int pitch = lineHeight();
        // A height below one line pitch still shows one line per page.
        linesPerPage = height / pitch;
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        // This rounds up: 11 lines at 5 per page gives 3 pages. An empty text still counts as one
        // blank page, so isLastPage is true.
        pageCount = (lines.length + linesPerPage - 1) / linesPerPage;
        if (pageCount < 1) {
            pageCount = 1;
        }
        page = 0;
    }

    /** Draws the current page with its top-left corner at (x, y). */
    public void draw(Canvas2 g, int x, int y) {
        if (lines == null) {
            return;
        }
        int pen = g.getColor();
        int pitch = lineHeight();
        int first = page * linesPerPage;
        for (int n = 0; n < linesPerPage && first + n < lines.length; n++) {
            drawLine(g, lines[first + n], x, y + n * pitch);
            // The pen is restored after every line, so a colour code lasts only to the end of its
            // line.
            g.setColor(pen);
        }
    }

    public boolean hasNext() {
        return lines != null && page < pageCount - 1;
    }

    public boolean hasPrevious() {
        return lines != null && page > 0;
    }

    /** Next page; nothing on the last page. */
    public void nextPage() {
        if (hasNext()) {
            page++;
        }
    }

    /** Previous page; nothing on the first page. */
    public void previousPage() {
        if (hasPrevious()) {
            page--;
        }
    }

    /** The current page, counted from 1. */
    public int getPage() {
        return page + 1;
    }

    public int getPageCount() {
        return pageCount;
    }

    /** True while the panel holds no text (after clear, before setText). */
    public boolean isEmpty() {
        return lines == null;
    }

    /** True once text is laid out and its last page is shown (the whole text has been seen). */
    public boolean isLastPage() {
        return lines != null && page == pageCount - 1;
    }

    // one line, split into runs at the colour codes
    private void drawLine(Canvas2 g, String line, int x, int y) {
        int runStart = 0;
        for (int i = 0; i <= line.length(); i++) {
            if (i == line.length() || isColorCode(line.charAt(i))) {
                if (i > runStart) {
                    String run = line.substring(runStart, i);
                    g.drawString(run, x, y, 0);
                    // Runs advance by the font's own width, not by the fixed metrics that setText
                    // wraps with.
                    x += stringWidth(run);
                }
                if (i < line.length()) {
                    // isColorCode has already checked that the code is below colors.length.
                    g.setColor(colors[line.charAt(i)]);
                }
                runStart = i + 1;
            }
        }
    }

    private static boolean isColorCode(char c) {
        // Code 0 and '\n' are never colour codes, even when the table is long enough to hold them.
        return c != '\n' && c > 0 && colors != null && c < colors.length;
    }

    private static int measure(char c) {
        // With no scheme set, a character is taken as 8 pixels wide and a line as 16 pixels high.
        return scheme == null ? 8 : scheme.charWidth(c);
    }

    private static int stringWidth(String s) {
        return scheme == null ? 8 * s.length() : scheme.getFont().stringWidth(s);
    }

    private static int lineHeight() {
        return (scheme == null || scheme.cellSize <= 0) ? 16 : scheme.cellSize;
    }
}
