package game.engine.logic;

import java.io.IOException;
import java.util.Vector;

/**
 * Level state (BossAi.GameState): which map is loaded, its trigger records and the map change
 * a trigger has asked for.
 *
 * Level loader. Each map is a text file /lv/m{id}.txt; '#' starts a comment, blank lines are
 * ignored, numbers are decimal and separated by spaces. Lines:
 * <pre>
 * map COLS ROWS TILEW TILEH          size of the tile grid (tile sizes are powers of two)
 * row CCCC...                        one per grid row, top row first: one character per tile,
 *                                    the tile value as a hex digit 0-9, a-f (see ScreenInfo)
 * sprite LIST X Y KIND ACTION DIR LINKED EXTRA TAG ID
 *                                    a sprite, in the argument order of SpriteLists.addSprite
 *                                    (world px, DIR 2 left / 3 right, ID = script id that
 *                                    findIndex looks for); sprites of the hero's list are skipped
 * trigger X Y W H TAG SUBTAG MAP ENTRY EXTRA
 *                                    a trigger record of 9 ints: rectangle in tiles, TAG 1 = exit,
 *                                    SUBTAG its number on this map, MAP and ENTRY where it leads,
 *                                    EXTRA unused (0)
 * entry N X Y DIR                    hero entry point N (N &gt;= 1) in world px, feet at Y
 * </pre>
 * Entry 0 means "keep the hero where it is": a new game has put it at the start point of
 * /gd/debug.dat, a loaded game at its saved position, and GameCanvas places it itself before
 * some map changes.
 */
public class GameState {

    /** Id of the last map: losing all hp there starts the ending. */
    private static final int LAST_LEVEL = 14;

    /** Ints per trigger record. */
    private static final int RECORD = 9;

    /**
     * Map 0 until the first loadLevel.
     */
    private int level = 0;
    private int[] triggers = new int[0];
    private int triggerCount = 0;
    /**
     * -1 means no trigger has been found since the last load.
     */
    private int pendingLevel = -1;
    private int pendingEntry = 0;

    public GameState() {
    }

    /** The current map id. */
    public int getMapId() {
        return level;
    }

    /** Id of the final map. */
    public int getLastLevel() {
        return LAST_LEVEL;
    }

    /** Number of trigger records. */
    public int size() {
        return triggerCount;
    }

    /** Int at a flat offset in the trigger table (9 ints a record). */
    public int get(int offset) {
        // offset = record * 9 + field; the MAP of trigger 2 is get(2 * 9 + 6) = get(24).
        return triggers[offset];
    }

    /**
     * Index of the trigger whose rectangle holds world point (x, y), or -1. A trigger found is
     * remembered as the pending map change that reenterLevel() carries out.
     */
    public int findTile(int x, int y) {
        // Trigger rectangles are in tiles. With 16 px tiles, point (100, 40) is tile (6, 2).
        int tx = x >> ScreenInfo.shiftX;
        int ty = y >> ScreenInfo.shiftY;
        for (int i = 0; i < triggerCount; i++) {
            int o = i * RECORD;
            // The rectangle is half-open (X to X+W-1, Y to Y+H-1); the first matching record wins,
            // whatever its TAG.
            if (tx >= triggers[o] && tx < triggers[o] + triggers[o + 2] && ty >= triggers[o + 1] && ty < triggers[o + 1] + triggers[o + 3]) {
                pendingLevel = triggers[o + 6];
                pendingEntry = triggers[o + 7];
                return i;
            }
        }
        return -1;
    }

    /**
     * Re-entry without a requested change: goes where the last trigger found leads, or reloads
     * the current map with the hero left in place.
     */
    public void reenterLevel() throws IOException {
        if (pendingLevel != -1) {
            loadLevel(pendingLevel, pendingEntry);
        } else {
            // Entry 0 keeps the hero where it is.
            loadLevel(level, 0);
        }
    }

    /**
     * Loads map {@code newLevel}: its tiles into BossAi.screenInfo, its sprites into every
     * sprite list but the hero's (emptied first), its trigger records; then puts the hero at
     * entry point {@code entry} (0 keeps the hero where it is). Nothing changes if the file
     * cannot be read.
     */
    public void loadLevel(int newLevel, int entry) throws IOException {
        Vector lines = BossAi.sprites.readLines("/lv/m" + newLevel + ".txt");
        int[][] grid = null;
        int tileW = 16;
        int tileH = 16;
        int rowCount = 0;
        Vector sprites = new Vector();
        Vector records = new Vector();
        int[] start = null;

        for (int n = 0; n < lines.size(); n++) {
            String[] words = (String[]) lines.elementAt(n);
            String key = words[0];
            if (key.equals("map")) {
                int cols = number(words, 1);
                int rows = number(words, 2);
                tileW = number(words, 3);
                tileH = number(words, 4);
                grid = new int[rows][cols];
            } else if (key.equals("row")) {
                // Row lines must follow the map line and number at most ROWS. A short row leaves
                // its remaining tiles 0 (empty); extra characters are ignored.
                String cells = words[1];
                for (int c = 0; c < grid[rowCount].length && c < cells.length(); c++) {
                    // Character.digit gives -1 for a non-hex character, and isTile treats -1 as
                    // having no collision bits.
                    grid[rowCount][c] = Character.digit(cells.charAt(c), 16);
                }
                rowCount++;
            } else if (key.equals("sprite")) {
                // Needs at least 10 numbers after the word; extra ones are ignored. A non-number
                // throws NumberFormatException.
                sprites.addElement(numbers(words, 10));
            } else if (key.equals("trigger")) {
                records.addElement(numbers(words, RECORD));
            } else if (key.equals("entry")) {
                int[] e = numbers(words, 4);
                // If an entry number appears twice, the last one wins.
                if (e[0] == entry) {
                    start = e;
                }
            }
        }
        // The check comes before anything is changed, so a file without a map line leaves the
        // current level in place.
        if (grid == null) {
            throw new IOException("no map in level " + newLevel);
        }

        // Lists are cleared only after the whole file has parsed, so a parse error also leaves the
        // old level untouched.
        for (int l = 0; l < BossAi.sprites.getListCount(); l++) {
            if (l != BossAi.heroList) {
                BossAi.sprites.releaseLayer(l);
            }
        }
        BossAi.screenInfo.loadMap(grid, tileW, tileH);
        for (int i = 0; i < sprites.size(); i++) {
            int[] s = (int[]) sprites.elementAt(i);
            // The hero keeps its sprite, with its state, across map changes.
            if (s[0] != BossAi.heroList) {
                // KIND and ID are cut to short, ACTION through TAG to byte; X and Y stay int.
                BossAi.sprites.addSprite(s[0], s[1], s[2], (short) s[3], (byte) s[4], (byte) s[5], (byte) s[6], (byte) s[7], (byte) s[8], (short) s[9]);
            }
        }
        triggerCount = records.size();
        triggers = new int[triggerCount * RECORD];
        for (int i = 0; i < triggerCount; i++) {
            System.arraycopy((int[]) records.elementAt(i), 0, triggers, i * RECORD, RECORD);
        }
        level = newLevel;
        // Every load clears the pending change, including the one reenterLevel carries out.
        pendingLevel = -1;
        // Entry 0, or an entry number the map lacks, leaves the hero's position, speed and facing
        // unchanged.
        if (entry != 0 && start != null) {
            BossAi.sprites.setPosition(BossAi.heroList, BossAi.heroIndex, start[1], start[2]);
            BossAi.sprites.setSpeed(BossAi.heroList, BossAi.heroIndex, (byte) 0, (byte) 0);
            BossAi.sprites.setDirection(BossAi.heroList, BossAi.heroIndex, (byte) start[3]);
        }
    }

    /** Frees the level's data when the scene is left; the map id and a pending change stay. */
    public void unloadLevel() {
        // The map id and any pending change stay, so reenterLevel can rebuild the scene later.
        triggers = new int[0];
        triggerCount = 0;
        BossAi.screenInfo.clearMap();
    }

    /**
     * Forgets everything (the game scene is destroyed), the hero's sprite too, so the next new
     * game spawns its hero into an empty list.
     */
    public void reset() {
        unloadLevel();
        // The hero's list is emptied only here; loadLevel never clears it.
        BossAi.sprites.releaseLayer(BossAi.heroList);
        level = 0;
        pendingLevel = -1;
        pendingEntry = 0;
        BossAi.screenInfo.releaseImages();
    }

    private static int number(String[] words, int index) {
        return Integer.parseInt(words[index]);
    }

    /** The {@code count} numbers after the key word. */
    private static int[] numbers(String[] words, int count) {
        int[] v = new int[count];
        for (int i = 0; i < count; i++) {
            v[i] = number(words, i + 1);
        }
        return v;
    }
}
