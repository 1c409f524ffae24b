package game.engine.view.hud;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.game.Sprite;

import game.engine.media.NumberImage;
import game.engine.platform.Canvas2;

/**
 * The UI sprite sheet and its layouts: framed boxes (windows) and HUD composites built from
 * frames of the sheet.
 *
 * Layout file (e.g. /ui.bin), big-endian:
 * u8 styleCount, styleCount x (u8 id, s32 fill 0xRRGGBB or -1 for none, s32 border 0xRRGGBB or
 * -1 for none, u8 border width, s16 corner frame or -1 for none);
 * u8 hudCount, hudCount x (u8 id, u8 partCount, partCount x (s16 frame, s16 dx, s16 dy,
 * u8 Sprite transform)).
 * A box corner frame is drawn as is at the top-left corner and mirrored or rotated at the others.
 */
public class HudView {
    // corner transforms: top-left, top-right, bottom-left, bottom-right
    private static final int[] CORNER_TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180,
            Sprite.TRANS_ROT180 };

    private NumberImage image;

    // by style id: {fill, border, borderWidth, cornerFrame}
    private int[][] styles = new int[0][];

    // by composite id: 4 ints per part (frame, dx, dy, transform)
    private int[][] huds = new int[0][];

    public HudView() {
    }

    /** Loads the sheet (a NumberImage name under its base path) and the layout file (absolute path). */
    public void load(String sheet, String layout) throws IOException {
        image = NumberImage.load(sheet);
        InputStream is = getClass().getResourceAsStream(layout);
        if (is == null) {
            throw new IOException("missing resource " + layout);
        }
        try {
            DataInputStream in = new DataInputStream(is);
            int n = in.readUnsignedByte();
            // The tables have 256 slots, so any u8 id indexes them directly. Ids absent from the
            // file stay null and draw nothing, and a repeated id keeps its last entry.
            styles = new int[256][];
            for (int i = 0; i < n; i++) {
                int id = in.readUnsignedByte();
                int fill = in.readInt();
                int border = in.readInt();
                int borderWidth = in.readUnsignedByte();
                // readShort sign-extends, so 0xFFFF becomes -1, meaning no corner.
                int corner = in.readShort();
                styles[id] = new int[] { fill, border, borderWidth, corner };
            }
            n = in.readUnsignedByte();
            huds = new int[256][];
            for (int i = 0; i < n; i++) {
                int id = in.readUnsignedByte();
                int parts = in.readUnsignedByte();
                int[] h = new int[parts * 4];
                for (int p = 0; p < parts; p++) {
                    h[p * 4] = in.readShort();
                    h[p * 4 + 1] = in.readShort();
                    h[p * 4 + 2] = in.readShort();
                    // The transform is a Sprite TRANS_ constant, passed through unchanged.
                    h[p * 4 + 3] = in.readUnsignedByte();
                }
                huds[id] = h;
            }
        } finally {
            is.close();
        }
    }

    /** The UI sheet. */
    public NumberImage getImage() {
        return image;
    }

    /** A framed window of the given style over (x, y, w, h). The pen is left changed. */
    public void drawBox(Canvas2 g, int style, int x, int y, int w, int h) {
        if (style < 0 || style >= styles.length || styles[style] == null) {
            return;
        }
        int[] s = styles[style];
        if (s[0] != -1) {
            g.setColor(s[0]);
            g.fillRect(x, y, w, h);
        }
        if (s[1] != -1) {
            g.setColor(s[1]);
            // Border width n draws n rectangles, each inset one more pixel. Example: width 2 on
            // (0, 0, 50, 30) draws (0, 0, 50, 30) and (1, 1, 48, 28).
            for (int i = 0; i < s[2]; i++) {
                g.drawRect(x + i, y + i, w - 2 * i, h - 2 * i);
            }
        }
        // Without a sheet the corners are skipped, but the fill and border are still drawn.
        if (s[3] >= 0 && image != null) {
            int cw = image.getFrameWidth(s[3]);
            int ch = image.getFrameHeight(s[3]);
            // Each corner frame is placed flush with its box corner. The untransformed width and
            // height fit all four corners because mirroring and 180-degree rotation keep the size.
            int[] cx = { x, x + w - cw, x, x + w - cw };
            int[] cy = { y, y, y + h - ch, y + h - ch };
            for (int i = 0; i < 4; i++) {
                g.drawFrameTransformed(image, s[3], cx[i], cy[i], 0, CORNER_TRANSFORMS[i]);
            }
        }
    }

    /**
     * Draws HUD composite id with its origin at (x, y). state is the caller's scratch slot; these
     * composites are static and leave it unchanged.
     */
    public void drawHud(Canvas2 g, int id, int[] state, int x, int y) {
        // An unknown id, or any id before load or after release, draws nothing.
        if (id < 0 || id >= huds.length || huds[id] == null) {
            return;
        }
        int[] h = huds[id];
        for (int p = 0; p < h.length; p += 4) {
            // Parts are drawn in file order, so later parts cover earlier ones; dx and dy are
            // offsets from (x, y).
            g.drawFrameTransformed(image, h[p], x + h[p + 1], y + h[p + 2], 0, h[p + 3]);
        }
    }

    /** Frees the sheet and the layouts. */
    public void release() {
        if (image != null) {
            image.release();
            image = null;
        }
        // Empty tables make drawBox and drawHud draw nothing after release.
        styles = new int[0][];
        huds = new int[0][];
    }
}
