package game.engine.media;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * An image with frames (a sprite sheet), drawn in colours of the shared palette.
 *
 * Image file (.dat), big-endian:
 * u16 width, u16 height, u16 frameCount, frameCount x (u16 x, u16 y, u16 w, u16 h) frame rects
 * in the sheet, then width*height x u8 palette index (0 = transparent).
 *
 * Palette file (pt.plte): u16 count, then count x (u8 r, u8 g, u8 b). Index 0 is transparent.
 */
public class NumberImage {
    private static String basePath = "";

    // ARGB per palette index; null until loadPalette succeeds
    private static int[] palette;

    // every image loaded and not yet released
    private static Vector loaded = new Vector();

    private Image image;

    private int width;

    private int height;

    // 4 ints per frame: x, y, w, h
    private int[] frames;

    private NumberImage() {
    }

    /** Directory prefix for every image and palette name, e.g. "/da/". */
    public static void setBasePath(String dir) {
        basePath = dir;
    }

    /** Loads the shared palette. A failure is logged; images then load fully transparent. */
    public static void loadPalette(String name) {
        InputStream is = null;
        try {
            is = open(basePath + name);
            DataInputStream in = new DataInputStream(is);
            int count = in.readUnsignedShort();
            int[] colors = new int[count];
            for (int i = 0; i < count; i++) {
                int r = in.readUnsignedByte();
                int g = in.readUnsignedByte();
                int b = in.readUnsignedByte();
                // Index 0 is always 0, with alpha 0, whatever its file bytes say. Other entries
                // get full alpha: r 0x12, g 0x34, b 0x56 gives 0xff123456.
                colors[i] = i == 0 ? 0 : 0xff000000 | (r << 16) | (g << 8) | b;
            }
            // The palette is stored only after every entry is read, so a truncated file keeps the
            // previous palette.
            palette = colors;
        } catch (IOException e) {
            System.out.println("loadPalette:" + e.toString());
        } finally {
            closeQuietly(is);
        }
    }

    /** Loads basePath + name (see the class comment for the format). */
    public static NumberImage load(String name) throws IOException {
        InputStream is = open(basePath + name);
        try {
            DataInputStream in = new DataInputStream(is);
            NumberImage img = new NumberImage();
            img.width = in.readUnsignedShort();
            img.height = in.readUnsignedShort();
            int count = in.readUnsignedShort();
            img.frames = new int[count * 4];
            for (int i = 0; i < count * 4; i++) {
                img.frames[i] = in.readUnsignedShort();
            }
            byte[] pixels = new byte[img.width * img.height];
            // A short file throws EOFException here. The stream is still closed and the image is
            // not registered.
            in.readFully(pixels);
            int[] argb = new int[pixels.length];
            int[] colors = palette;
            for (int i = 0; i < pixels.length; i++) {
                // The mask is needed because Java bytes are signed: index 200 would otherwise read
                // as -56.
                int index = pixels[i] & 0xff;
                // An index past the palette, or no palette at all, gives a transparent pixel.
                argb[i] = (colors != null && index < colors.length) ? colors[index] : 0;
            }
            img.image = Image.createRGBImage(argb, img.width, img.height, true);
            // Registered so that releaseAll can free it later.
            loaded.addElement(img);
            return img;
        } finally {
            closeQuietly(is);
        }
    }

    /** Frees every loaded image and the palette. */
    public static void releaseAll() {
        // release removes the element itself, so taking element 0 each time ends the loop.
        // Indexing forward would skip images.
        while (loaded.size() > 0) {
            ((NumberImage) loaded.elementAt(0)).release();
        }
        palette = null;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The frame's x in the sheet, or -1 if the image has no such frame. */
    public int getFrameX(int frame) {
        return hasFrame(frame) ? frames[frame * 4] : -1;
    }

    /** The frame's y in the sheet, or -1 if the image has no such frame. */
    public int getFrameY(int frame) {
        return hasFrame(frame) ? frames[frame * 4 + 1] : -1;
    }

    /** 0 if the image has no such frame. */
    public int getFrameWidth(int frame) {
        return hasFrame(frame) ? frames[frame * 4 + 2] : 0;
    }

    /** 0 if the image has no such frame. */
    public int getFrameHeight(int frame) {
        return hasFrame(frame) ? frames[frame * 4 + 3] : 0;
    }

    private boolean hasFrame(int frame) {
        // With 3 frames, frames.length is 12, so frame 2 starts at 8 and frame 3 is rejected.
        return frames != null && frame >= 0 && frame * 4 < frames.length;
    }

    /** The decoded sheet, or null after release. */
    public Image getImage() {
        return image;
    }

    /** Frees this image's data. */
    public void release() {
        image = null;
        frames = null;
        // A second call finds nothing to remove.
        loaded.removeElement(this);
    }

    private static InputStream open(String path) throws IOException {
        InputStream is = NumberImage.class.getResourceAsStream(path);
        if (is == null) {
            // getResourceAsStream returns null for a missing resource. This turns it into an
            // IOException, the same failure type callers already handle.
            throw new IOException("missing resource " + path);
        }
        return is;
    }

    private static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }
}
