package game.engine.media;

import javax.microedition.media.MediaException;

/**
 * The sound switch. Music itself is played by GameScreen3 (playMidi / stopMidi), which asks
 * isEnabled before starting a player; Audio owns no player.
 */
public class Audio {
    private static boolean enabled = true;

    /**
     * Sets the sound switch at start-up: flag 1 turns sound on, 0 off. The path is the sound
     * directory; the music is opened by GameScreen3 by its own path, so nothing here reads it.
     */
    public static void setup(String path, int flag) {
        // Any non-zero flag turns sound on, not only 1. The path argument is never read.
        enabled = flag != 0;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean on) {
        // Changes only the flag, so it takes effect the next time GameScreen3 asks isEnabled.
        enabled = on;
    }

    /**
     * Per-frame housekeeping, called after every frame. Audio holds no player of its own, so there
     * is nothing to pause; the music player belongs to GameScreen3 and keeps playing.
     */
    public static void pauseAll() throws MediaException {
    }
}
