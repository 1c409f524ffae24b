package game.engine.platform;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.media.ColorScheme;
import game.engine.media.NumberImage;

/**
 * Graphics wrapper. One instance is bound to the MIDP Graphics of every frame (draw) and all game
 * drawing goes through it. Coordinates are relative to the viewport; every clip stays inside the
 * bounds rectangle. A null or released image is ignored by the image draws.
 */
public class Canvas2 {
    private Graphics g;

    private Font font;

    // viewport size
    private int width;
    private int height;

    // bounds, relative to the viewport origin
    private int boundsX;
    private int boundsY;
    private int boundsW;
    private int boundsH;

    public Canvas2() {
    }

    /**
     * Binds this frame's Graphics: the origin moves to the viewport's top-left corner and the clip
     * is set to the bounds. Both arrays are {x, y, w, h} in screen pixels (BossAi.layout).
     * Nothing is drawn.
     */
    public void draw(Graphics graphics, int[] viewport, int[] bounds) {
        g = graphics;
        // MIDP translate is cumulative, so the current offset is subtracted. With translation 5
        // and viewport x 10, the shift is 5 and the origin lands at 10.
        g.translate(viewport[0] - g.getTranslateX(), viewport[1] - g.getTranslateY());
        width = viewport[2];
        height = viewport[3];
        // The bounds become viewport-relative because the origin now sits at the viewport corner:
        // bounds x 12 with viewport x 10 gives 2.
        boundsX = bounds[0] - viewport[0];
        boundsY = bounds[1] - viewport[1];
        boundsW = bounds[2];
        boundsH = bounds[3];
        g.setClip(boundsX, boundsY, boundsW, boundsH);
        // Each frame brings a Graphics that may carry another font, so the chosen one is applied
        // again.
        if (font != null) {
            g.setFont(font);
        }
    }

    /** Sets the font that drawString and drawChar use. */
    public void renderText(ColorScheme scheme) {
        font = scheme.getFont();
        if (g != null) {
            g.setFont(font);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setColor(int rgb) {
        // Only valid after draw has bound a Graphics.
        g.setColor(rgb);
    }

    public void setColor(int r, int gr, int b) {
        // Each component is masked to 0..255, since MIDP rejects values outside that range: 300
        // becomes 44.
        g.setColor(r & 0xff, gr & 0xff, b & 0xff);
    }

    /** The current pen colour, 0xRRGGBB. */
    public int getColor() {
        return g.getColor();
    }

    /** Fills the whole screen with one colour; the clip goes back to the bounds and the pen keeps that colour. */
    public void fillScreen(int r, int gr, int b) {
        setColor(r, gr, b);
        fillAll();
    }

    public void fillScreen(int rgb) {
        g.setColor(rgb);
        fillAll();
    }

    private void fillAll() {
        // The clip is reset first so a narrower clip from setClip cannot limit the fill. The fill
        // still stops at the bounds.
        g.setClip(boundsX, boundsY, boundsW, boundsH);
        g.fillRect(0, 0, width, height);
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /** Outline of the w x h rectangle at (x, y). */
    public void drawRect(int x, int y, int w, int h) {
        // MIDP drawRect covers w + 1 by h + 1 pixels, so 1 is taken off to outline exactly w x h.
        g.drawRect(x, y, w - 1, h - 1);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    /** Clips later drawing to (x, y, w, h), never outside the bounds. The clip stays set. */
    public void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        // clipRect intersects, so the caller's rectangle cannot reach past the bounds.
        g.clipRect(boundsX, boundsY, boundsW, boundsH);
    }

    /** Text in the current colour and font; MIDP anchors (0 = TOP|LEFT). */
    public void drawString(String s, int x, int y, int anchor) {
        g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /** One character in the current colour and font; MIDP anchors (0 = TOP|LEFT). */
    public void drawChar(char c, int x, int y, int anchor) {
        g.drawChar(c, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /** The whole image, MIDP anchor (0 = TOP|LEFT, 3 = centred). */
    public void drawImage(NumberImage img, int x, int y, int anchor) {
        if (img == null || img.getImage() == null) {
            return;
        }
        g.drawImage(img.getImage(), x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /** One frame of the image at (x, y). */
    public void drawFrame(NumberImage img, int frame, int x, int y, int anchor) {
        drawFrameTransformed(img, frame, x, y, anchor, 0);
    }

    /** One frame with a MIDP Sprite transform (2 = TRANS_MIRROR). A frame the image lacks is skipped. */
    public void drawFrameTransformed(NumberImage img, int frame, int x, int y, int anchor, int transform) {
        if (img == null) {
            return;
        }
        Image image = img.getImage();
        int w = img.getFrameWidth(frame);
        int h = img.getFrameHeight(frame);
        // A frame the image lacks reports width 0, and a released image reports null; either is
        // skipped.
        if (image == null || w <= 0 || h <= 0) {
            return;
        }
        g.drawRegion(image, img.getFrameX(frame), img.getFrameY(frame), w, h, transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
