package game.engine.logic;

import game.engine.media.NumberImage;
import game.engine.platform.Canvas2;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

/**
 * Engine facade (all static): screen size and layout, key mapping, the sprite lists, the map and
 * camera, the level state, the hero's sprite, the one frame-draw helper and the key rules that
 * move a sprite (handleInput).
 */
public class BossAi {

    /** Screen size; 240 x 320 until layout() runs. */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * The centre stays at half the default size until layout recomputes it.
     */
    public static int centerX = 120;
    public static int centerY = 160;
    /** True until the first paint lays the screen out. */
    public static boolean needsLayout = true;
    /** Where the game is drawn on the display and the clip it keeps: {x, y, w, h}. */
    public static int[] viewport = {0, 0, 240, 320};
    /**
     * layout assigns new arrays rather than filling these, so a reference taken earlier keeps the
     * old values.
     */
    public static int[] bounds = {0, 0, 240, 320};

    public static boolean active = false;
    /** True until GameScreen has set the billing stand-in up once. */
    public static boolean firstLaunch = true;
    public static int lineHeight = 13;
    public static int fontHeight = 12;

    /** Game keys of the soft keys: OK (left soft key) and Back (right soft key). */
    public static final int keyOk = 12;
    public static final int keyBack = 13;
    /** The soft keys are swapped (OK on the right). */
    public static boolean mirrored = false;

    /** The hero's sprite: list and slot. */
    public static int heroList = 2;
    public static int heroIndex = 0;

    public static SpriteLists sprites = new SpriteLists();
    public static ScreenInfo screenInfo = new ScreenInfo();
    /**
     * A static field with its class's name: where an expression is expected, GameState in this
     * class resolves to this field.
     */
    public static final GameState GameState = new GameState();

    /** Key rules of the hero: press, release and held (loaded by loadData). */
    public static int[] pressRules = new int[0];
    /**
     * Empty until loadData, so handleInput finds no rule and does nothing.
     */
    public static int[] releaseRules = new int[0];
    public static int[] heldRules = new int[0];

    /** Ints per rule: from action, key, facing needed, to action, new facing, x speed, y speed. */
    private static final int RULE = 7;
    /** The game key value for "no key". */
    private static final int NO_KEY = 125;

    /** Sets the screen size, its centre and the viewport and bounds (the whole screen). */
    public static void layout(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        centerX = w / 2;
        centerY = h / 2;
        viewport = new int[] {0, 0, w, h};
        bounds = new int[] {0, 0, w, h};
    }

    /** Starts the engine: empty sprite lists, the hero's list, layout on the next paint. */
    public static void init() {
        sprites = new SpriteLists();
        // Every start puts the hero back in list 2, slot 0.
        heroList = 2;
        heroIndex = 0;
        needsLayout = true;
    }

    /** Stops the engine and empties the sprite lists. */
    public static void release() {
        active = false;
        // Each list is emptied, but the SpriteLists object stays for reuse.
        for (int l = 0; l < sprites.getListCount(); l++) {
            sprites.releaseLayer(l);
        }
    }

    /**
     * Loads the data the whole game shares, once: the sprite kinds (/da/kinds.txt, see
     * SpriteLists) and the hero's key rules.
     *
     * The rules file (/da/keys.txt) is text, one rule a line, '#' starts a comment:
     *   TABLE FROM KEYS FACING TO FACE VX VY
     * TABLE is press (pressRules), release (releaseRules) or held (heldRules). FROM is a comma list
     * of the actions the rule applies in, or '*' for any; KEYS a comma list of game keys
     * (keyIndex); FACING the facing the sprite must have (2, 3) or '*'. TO is the action to switch
     * to, FACE the new facing, VX the x speed (forward: it points the way the sprite faces) and VY
     * the y speed; '-' leaves each as it is. The first rule that matches is applied.
     */
    public static void loadData() throws IOException {
        sprites.loadKinds("/da/kinds.txt");
        Vector lines = sprites.readLines("/da/keys.txt");
        Vector press = new Vector();
        Vector release = new Vector();
        Vector held = new Vector();
        for (int n = 0; n < lines.size(); n++) {
            String[] t = (String[]) lines.elementAt(n);
            // Any first word other than press or release goes to held.
            Vector table = t[0].equals("press") ? press : t[0].equals("release") ? release : held;
            int[] from = list(t[1]);
            int[] keys = list(t[2]);
            // One rule is stored per (action, key) pair, in that order. FROM "1,2" with KEYS "4,5"
            // gives four rules that share FACING through VY.
            for (int a = 0; a < from.length; a++) {
                for (int k = 0; k < keys.length; k++) {
                    int[] rule = new int[RULE];
                    rule[0] = from[a];
                    rule[1] = keys[k];
                    rule[2] = value(t[3]);
                    rule[3] = value(t[4]);
                    rule[4] = value(t[5]);
                    rule[5] = value(t[6]);
                    rule[6] = value(t[7]);
                    table.addElement(rule);
                }
            }
        }
        pressRules = flatten(press);
        releaseRules = flatten(release);
        heldRules = flatten(held);
    }

    /** A comma list of numbers; "*" is the one-entry list "any". */
    private static int[] list(String s) {
        Vector parts = new Vector();
        int start = 0;
        // p runs one past the end so the last part is added: "4" gives {4}, and "1,,3" gives three
        // parts with an empty middle one.
        for (int p = 0; p <= s.length(); p++) {
            if (p == s.length() || s.charAt(p) == ',') {
                parts.addElement(s.substring(start, p));
                start = p + 1;
            }
        }
        int[] r = new int[parts.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = value((String) parts.elementAt(i));
        }
        return r;
    }

    /** A number, or SpriteLists.NONE for "*" and "-". */
    private static int value(String s) {
        return s.equals("*") ? SpriteLists.NONE : SpriteLists.number(s);
    }

    private static int[] flatten(Vector rules) {
        int[] r = new int[rules.size() * RULE];
        for (int i = 0; i < rules.size(); i++) {
            // Rules are laid out flat, RULE ints each, in file order, so handleInput's first match
            // is the earliest line.
            System.arraycopy((int[]) rules.elementAt(i), 0, r, i * RULE, RULE);
        }
        return r;
    }

    /**
     * Game key of a MIDP key code, 125 when the key has none. Arrows and fire (MicroEmulator
     * -1 to -5) give 0 up, 1 down, 2 left, 3 right, 4 fire; keypad 2, 8, 4, 6, 5 give their
     * twins 14 to 18; keypad 0, 1, 3, 7, 9, * and # give 5 to 11 (8 and 9 are the hero's item and
     * skill keys, 5 moves a dialog on); the soft keys -6 (left) and -7 (right) give keyOk (12)
     * and keyBack (13), the other way round when mirrored.
     */
    public static int keyIndex(int code) {
        switch (code) {
            case -1:
                return 0;
            case -2:
                return 1;
            case -3:
                return 2;
            case -4:
                return 3;
            case -5:
                return 4;
            case -6:
                // When mirrored only the two soft keys swap; every other key keeps its index.
                return mirrored ? keyBack : keyOk;
            case -7:
                return mirrored ? keyOk : keyBack;
            // Char cases match because MIDP keypad key codes are the character codes of '0' to
            // '9', '*' and '#'.
            case '2':
                return 14;
            case '8':
                return 15;
            case '4':
                return 16;
            case '6':
                return 17;
            case '5':
                return 18;
            case '0':
                return 5;
            case '1':
                return 6;
            case '3':
                return 7;
            case '7':
                return 8;
            case '9':
                return 9;
            case '*':
                return 10;
            case '#':
                return 11;
            default:
                return NO_KEY;
        }
    }

    /**
     * Draws one frame of a kind's image with its top-left corner at (x, y) (screen pixels),
     * mirrored when flip is set. Frame numbers are those of the kind data.
     */
    public static void drawSprite(Canvas2 g, int kind, int frame, int x, int y, boolean flip) {
        NumberImage img = SpriteLists.getImage(kind);
        // With no image loaded for this kind, nothing is drawn.
        if (img == null) {
            return;
        }
        if (flip) {
            g.drawFrameTransformed(img, frame, x, y, 0, Sprite.TRANS_MIRROR);
        } else {
            g.drawFrame(img, frame, x, y, 0);
        }
    }

    /**
     * Applies the first rule of the table for the sprite's current action and facing and the
     * key: the new facing, then the new action (only if it differs, so a held key does not
     * restart the action), then the speeds. Key 125 (no key) and keys without a rule do nothing.
     */
    public static void handleInput(int[] rules, int key, int list, int index) {
        if (key == NO_KEY || rules == null) {
            return;
        }
        int action = sprites.getAction(list, index);
        int facing = sprites.getDirection(list, index);
        // A trailing partial rule (fewer than RULE ints) is never read.
        for (int r = 0; r + RULE <= rules.length; r += RULE) {
            if (rules[r + 1] != key) {
                continue;
            }
            // NONE in FROM or FACING matches any action or facing.
            if (rules[r] != SpriteLists.NONE && rules[r] != action) {
                continue;
            }
            if (rules[r + 2] != SpriteLists.NONE && rules[r + 2] != facing) {
                continue;
            }
            // Facing is set before the speed, so VX follows the new facing: VX 4 with new facing 2
            // gives -4.
            if (rules[r + 4] != SpriteLists.NONE) {
                sprites.setDirection(list, index, (byte) rules[r + 4]);
            }
            if (rules[r + 3] != SpriteLists.NONE && rules[r + 3] != action) {
                sprites.setAction(list, index, (byte) rules[r + 3]);
            }
            if (rules[r + 5] != SpriteLists.NONE) {
                int speed = rules[r + 5];
                // Facing 2 is left; any other facing counts as right.
                sprites.setSpeedX(list, index, sprites.getDirection(list, index) == 2 ? -speed : speed);
            }
            if (rules[r + 6] != SpriteLists.NONE) {
                // The x speed just set, or the old one, is passed back with the new y speed; the
                // casts keep the low 8 bits.
                sprites.setSpeed(list, index, (byte) sprites.getSpeedX(list, index), (byte) rules[r + 6]);
            }
            return;
        }
    }
}
