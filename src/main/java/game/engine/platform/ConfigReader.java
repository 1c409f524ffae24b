package game.engine.platform;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a resource file as a sequence of big-endian ints (DataInputStream order), e.g. the five
 * ints of /gd/debug.dat that MapRenderer.loadConfig reads.
 */
public class ConfigReader {

    private DataInputStream in;

    public ConfigReader() {
    }

    /** Opens the resource at {@code name} (an absolute classpath path such as "/gd/debug.dat"). */
    public void load(String name) throws IOException {
        // Closes any stream from an earlier load first, so a reload does not leave it open and
        // readInt reads only the new resource.
        close();
        InputStream stream = getClass().getResourceAsStream(name);
        // getResourceAsStream gives null for a missing resource; it is reported as an IOException
        // carrying the name.
        if (stream == null) {
            throw new IOException(name);
        }
        in = new DataInputStream(stream);
    }

    /** The next 4-byte big-endian int. */
    public int readInt() throws IOException {
        // Needs a successful load first.
        return in.readInt();
    }

    public void close() {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
            in = null;
        }
    }
}
