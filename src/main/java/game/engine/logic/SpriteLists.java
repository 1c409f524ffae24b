package game.engine.logic;

import app.game.engine.Ai;
import app.game.engine.Collision;
import game.engine.media.NumberImage;
import game.engine.platform.Canvas2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

/**
 * The sprite lists (BossAi.sprites). There are LISTS lists of fixed size; a slot holds one sprite
 * of a kind (its action, frame, facing, world position, speed, params and spawn bytes) or is
 * removed, and a removed slot is free. Positions are world pixels: x is the horizontal centre and
 * y the anchor (the feet). Frames and boxes come from the kind data (/da/kinds.txt). The art is
 * drawn facing right: facing 2 (left) mirrors the image and every box around x; any other facing
 * (3, or 0 for a fresh spawn) is drawn as it is. update() is the once-per-frame world step.
 */
public class SpriteLists {

    /** Number of lists (GameCanvas draws lists 0 to 7). */
    private static final int LISTS = 8;
    /**
     * Slots per list: 0 background objects, 1 enemies and boss bullets, 2 the hero, 3 extra,
     * 4 effects (HeroGame's spawn ring runs over getCount(4)), 5 wrapping sprites, 6 skill bullets
     * and the chaser, 7 overlay. The lists do not grow: getCount is the slot count, so the effect
     * ring has all its slots from the start.
     */
    private static final int[] CAPACITY = {48, 48, 4, 16, 32, 16, 16, 16};
    /** Int params per sprite (Loader uses 0 to 14). */
    private static final int PARAMS = 16;

    /** "None" or "keep" in the kind data and in key rules. */
    static final int NONE = -999;
    /** Follow-up of an action that starts again from frame 0. */
    private static final int LOOP = -1;
    /** Follow-up of an action that stays on its last frame. */
    private static final int HOLD = -2;

    private static final int MAX_KIND = 128;
    private static final int MAX_ACTION = 64;
    private static final int MAX_FRAME = 64;

    // Frame record: image w, h, draw offset dx, dy; body x, y, w, h; mask x, y, w, h; hit x, y, w, h.
    private static final short[] EMPTY_FRAME = new short[16];
    /**
     * An action with no steps in the kind data shows frame 0 and advances every 8 ticks.
     */
    private static final int[] DEFAULT_STEPS = {0, 8};

    // Kind data, indexed by kind.
    private static NumberImage[] kindImage = new NumberImage[MAX_KIND];
    private static int[] kindSpeed = new int[MAX_KIND];
    private static int[][] kindParams = new int[MAX_KIND][];
    private static short[][][] kindFrames = new short[MAX_KIND][][];
    private static int[][][] kindSteps = new int[MAX_KIND][][];
    private static int[][] kindNext = new int[MAX_KIND][];
    private static int[][] kindVx = new int[MAX_KIND][];
    private static int[][] kindVy = new int[MAX_KIND][];
    private static int[][] kindLand = new int[MAX_KIND][];
    private static int[][] kindFall = new int[MAX_KIND][];

    // Sprites, indexed by [list][slot].
    private short[][] kind = new short[LISTS][];
    private byte[][] action = new byte[LISTS][];
    private byte[][] facing = new byte[LISTS][];
    private byte[][] linked = new byte[LISTS][];
    private byte[][] extra = new byte[LISTS][];
    private byte[][] tag = new byte[LISTS][];
    private byte[][] next = new byte[LISTS][];
    private short[][] scriptId = new short[LISTS][];
    private int[][] x = new int[LISTS][];
    private int[][] y = new int[LISTS][];
    private int[][] vx = new int[LISTS][];
    private int[][] vy = new int[LISTS][];
    private int[][] step = new int[LISTS][];
    private int[][] tick = new int[LISTS][];
    /** Counts setAction/setRemoved calls, so update can tell that a hook has set the action. */
    private int[][] stamp = new int[LISTS][];
    private int[][][] params = new int[LISTS][][];
    private boolean[][] removed = new boolean[LISTS][];
    private boolean[] paused = new boolean[LISTS];
    private Ai ai;

    public SpriteLists() {
        for (int l = 0; l < LISTS; l++) {
            int n = CAPACITY[l];
            kind[l] = new short[n];
            action[l] = new byte[n];
            facing[l] = new byte[n];
            linked[l] = new byte[n];
            extra[l] = new byte[n];
            tag[l] = new byte[n];
            next[l] = new byte[n];
            scriptId[l] = new short[n];
            x[l] = new int[n];
            y[l] = new int[n];
            vx[l] = new int[n];
            vy[l] = new int[n];
            step[l] = new int[n];
            tick[l] = new int[n];
            stamp[l] = new int[n];
            params[l] = new int[n][PARAMS];
            removed[l] = new boolean[n];
            for (int i = 0; i < n; i++) {
                // Every slot starts removed, which means free for addSprite.
                removed[l][i] = true;
            }
        }
    }

    /** Registers the behaviour hooks that update() calls. */
    public void setAi(Ai ai) {
        this.ai = ai;
    }

    public int getListCount() {
        return LISTS;
    }

    /** Slots in the list, removed ones included. */
    public int getCount(int list) {
        return CAPACITY[list];
    }

    /** Removes every sprite of the list. */
    public void releaseLayer(int list) {
        for (int i = 0; i < CAPACITY[list]; i++) {
            removed[list][i] = true;
            // Bumped as well, so a hook that clears its own list from actionFinish also cancels
            // the default follow-up.
            stamp[list][i]++;
        }
    }

    /** 1 freezes the list's motion and animation (its sprites still get Ai.move); 0 resumes. */
    public void setPaused(int list, byte value) {
        paused[list] = value != 0;
    }

    /**
     * Puts a sprite in the first free slot of the list and returns the slot, or -1 when the list
     * is full. link, extraValue, tagValue and id are stored as given (getLinkedIndex; getTag reads
     * the tag; findIndex matches the script id; the extra byte is never read).
     */
    public int addSprite(int list, int px, int py, short k, byte a, byte direction, byte link, byte extraValue, byte tagValue, short id) {
        for (int i = 0; i < CAPACITY[list]; i++) {
            // Takes the lowest free slot. When the list is full, -1 is returned and nothing is
            // stored.
            if (removed[list][i]) {
                addSpriteAt(list, i, px, py, k, a, direction, link, extraValue, tagValue, id);
                return i;
            }
        }
        return -1;
    }

    /** As addSprite, but writes the sprite into the given slot, replacing what is there. */
    public void addSpriteAt(int list, int slot, int px, int py, short k, byte a, byte direction, byte link, byte extraValue, byte tagValue, short id) {
        removed[list][slot] = false;
        kind[list][slot] = k;
        facing[list][slot] = direction;
        linked[list][slot] = link;
        extra[list][slot] = extraValue;
        tag[list][slot] = tagValue;
        scriptId[list][slot] = id;
        x[list][slot] = px;
        y[list][slot] = py;
        vx[list][slot] = 0;
        vy[list][slot] = 0;
        int[] p = params[list][slot];
        // Params are copied into the sprite's own array, so changing a sprite's params leaves the
        // kind's values untouched. A kind with no data starts with all zeros.
        int[] init = k >= 0 && k < MAX_KIND ? kindParams[k] : null;
        for (int n = 0; n < PARAMS; n++) {
            p[n] = init != null ? init[n] : 0;
        }
        // Called last because startSpeed reads the kind and facing just stored. A fresh facing of
        // 0 keeps the kind's x speed unmirrored.
        setAction(list, slot, a);
    }

    public boolean isRemoved(int list, int idx) {
        // An index outside the list counts as removed, so callers can pass -1 for "no sprite".
        return idx < 0 || idx >= CAPACITY[list] || removed[list][idx];
    }

    public void setRemoved(int list, int idx, boolean value) {
        removed[list][idx] = value;
        // Bumped even when a sprite is brought back, since advance only checks that the count
        // changed.
        stamp[list][idx]++;
    }

    /** Slot of the live sprite whose script id (addSprite's id) is id, or -1. */
    public int findIndex(int list, int id) {
        for (int i = 0; i < CAPACITY[list]; i++) {
            // Only live sprites match. With duplicate ids, the lowest slot wins.
            if (!removed[list][i] && scriptId[list][i] == id) {
                return i;
            }
        }
        return -1;
    }

    public int getKind(int list, int idx) {
        return kind[list][idx];
    }

    public byte getAction(int list, int idx) {
        return action[list][idx];
    }

    /**
     * Starts the action from its first frame (again, if it is the current one), drops a queued
     * next action and applies the action's start speed from the kind data (x speed forward, so it
     * points the way the sprite faces).
     */
    public void setAction(int list, int idx, byte a) {
        action[list][idx] = a;
        step[list][idx] = 0;
        tick[list][idx] = 0;
        // -1 means nothing is queued. advance only starts a queued action when the value is 0 or
        // more.
        next[list][idx] = -1;
        stamp[list][idx]++;
        startSpeed(list, idx);
    }

    /** The current action's start speed from the kind data (x forward); '-' keeps a speed. */
    private void startSpeed(int list, int idx) {
        int k = kind[list][idx];
        int a = action[list][idx];
        if (k >= 0 && k < MAX_KIND && kindVx[k] != null && a >= 0 && a < MAX_ACTION) {
            if (kindVx[k][a] != NONE) {
                // Kind speeds point forward: a kind vx of 3 becomes -3 when facing left (2).
                vx[list][idx] = facing[list][idx] == 2 ? -kindVx[k][a] : kindVx[k][a];
            }
            if (kindVy[k][a] != NONE) {
                vy[list][idx] = kindVy[k][a];
            }
        }
    }

    /** Sets the facing, then the action. */
    public void setActionFacing(int list, int idx, byte a, byte direction) {
        // Facing is set first so the start speed of the action points the new way.
        facing[list][idx] = direction;
        setAction(list, idx, a);
    }

    /** Queues the action to start when the current one ends, in place of the default follow-up. */
    public void setNextAction(int list, int idx, byte a) {
        next[list][idx] = a;
    }

    /** Step within the current action, 0 for its first frame. */
    public int getFrame(int list, int idx) {
        return step[list][idx];
    }

    /** Facing: 2 left, 3 right. */
    public byte getDirection(int list, int idx) {
        return facing[list][idx];
    }

    public void setDirection(int list, int idx, byte direction) {
        facing[list][idx] = direction;
    }

    public int getX(int list, int idx) {
        return x[list][idx];
    }

    public int getY(int list, int idx) {
        return y[list][idx];
    }

    public void setPosition(int list, int idx, int px, int py) {
        x[list][idx] = px;
        y[list][idx] = py;
    }

    public void setX(int list, int idx, int px) {
        x[list][idx] = px;
    }

    public void setY(int list, int idx, int py) {
        y[list][idx] = py;
    }

    public int getSpeedX(int list, int idx) {
        return vx[list][idx];
    }

    public int getSpeedY(int list, int idx) {
        return vy[list][idx];
    }

    /** Per-frame speed that update() adds to the position. */
    public void setSpeed(int list, int idx, byte sx, byte sy) {
        // Byte arguments limit this call to -128 to 127 px per frame; setSpeedX takes a full int.
        vx[list][idx] = sx;
        vy[list][idx] = sy;
    }

    public void setSpeedX(int list, int idx, int sx) {
        vx[list][idx] = sx;
    }

    /** The kind's speed from the kind data. */
    public int getBaseSpeed(int list, int idx) {
        int k = kind[list][idx];
        return k >= 0 && k < MAX_KIND ? kindSpeed[k] : 0;
    }

    public byte getLinkedIndex(int list, int idx) {
        return linked[list][idx];
    }

    /** The per-object tag from the level data: addSprite's tagValue. */
    public byte getTag(int list, int idx) {
        return tag[list][idx];
    }

    public int getParam(int list, int idx, int n) {
        return params[list][idx][n];
    }

    public void setParam(int list, int idx, int n, int value) {
        params[list][idx][n] = value;
    }

    // Body box (box 2): world edges; right and bottom are left + width and top + height.

    public int getLeft(int list, int idx) {
        short[] f = frameOf(list, idx);
        return boxLeft(list, idx, f[4], f[6]);
    }

    public int getTop(int list, int idx) {
        return y[list][idx] + frameOf(list, idx)[5];
    }

    public int getRight(int list, int idx) {
        // Right is left + width in both facings, because boxLeft already subtracts the width when
        // mirrored. With x 100, bx 0 and bw 16, the box is 100 to 116 facing right and 84 to 100
        // facing left.
        return getLeft(list, idx) + frameOf(list, idx)[6];
    }

    public int getBottom(int list, int idx) {
        return getTop(list, idx) + frameOf(list, idx)[7];
    }

    /** Y offset of the body box top from the anchor. */
    public int getOffsetY(int list, int idx) {
        return frameOf(list, idx)[5];
    }

    public int getWidth(int list, int idx) {
        return frameOf(list, idx)[6];
    }

    public int getHeight(int list, int idx) {
        return frameOf(list, idx)[7];
    }

    // Collision (mask) box: the box tested against tiles and stood on.

    public int getCollisionLeft(int list, int idx) {
        short[] f = frameOf(list, idx);
        return boxLeft(list, idx, f[8], f[10]);
    }

    public int getCollisionTop(int list, int idx) {
        return y[list][idx] + frameOf(list, idx)[9];
    }

    public int getBoxWidth(int list, int idx) {
        return frameOf(list, idx)[10];
    }

    public int getBoxHeight(int list, int idx) {
        return frameOf(list, idx)[11];
    }

    // Attack box (box 1); width and height 0 on frames that do not hit.

    public int getAttackLeft(int list, int idx) {
        short[] f = frameOf(list, idx);
        return boxLeft(list, idx, f[12], f[14]);
    }

    public int getAttackTop(int list, int idx) {
        return y[list][idx] + frameOf(list, idx)[13];
    }

    public int getAttackWidth(int list, int idx) {
        return frameOf(list, idx)[14];
    }

    public int getAttackHeight(int list, int idx) {
        return frameOf(list, idx)[15];
    }

    /**
     * World-space overlap of box `box` of one sprite with box `box2` of another: 1 is the attack
     * box, 2 the body box (any other value the collision box). Removed sprites and empty boxes
     * never collide.
     */
    public boolean collides(int list, int idx, byte box, int list2, int idx2, byte box2) {
        if (isRemoved(list, idx) || isRemoved(list2, idx2)) {
            return false;
        }
        int[] a = worldBox(list, idx, box);
        int[] b = worldBox(list2, idx2, box2);
        // A box with zero or negative size never overlaps, so frames without a hit box cannot hit.
        if (a[2] <= 0 || a[3] <= 0 || b[2] <= 0 || b[3] <= 0) {
            return false;
        }
        // Strict comparisons mean edges that only touch do not collide: boxes from 0 to 16 and
        // from 16 to 32 do not overlap.
        return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
    }

    /**
     * Draws every live sprite of the list: the current frame of its kind's image at
     * screen = world - camera, mirrored when it faces left (2).
     */
    public void drawLayer(int list, Canvas2 g) {
        int camX = BossAi.screenInfo.getCameraX();
        int camY = BossAi.screenInfo.getCameraY();
        for (int i = 0; i < CAPACITY[list]; i++) {
            if (removed[list][i]) {
                continue;
            }
            int k = kind[list][i];
            if (k < 0 || k >= MAX_KIND || kindImage[k] == null) {
                continue;
            }
            short[] f = frameOf(list, i);
            boolean flip = facing[list][i] == 2;
            // When mirrored, the image's left edge is x - dx - w. With x 100, dx -12 and w 24,
            // this gives 88 in both facings, as a centred image should.
            int sx = (flip ? x[list][i] - f[2] - f[0] : x[list][i] + f[2]) - camX;
            int sy = y[list][i] + f[3] - camY;
            // Frames wholly off the screen are skipped before drawing.
            if (sx + f[0] < 0 || sy + f[1] < 0 || sx > BossAi.screenWidth || sy > BossAi.screenHeight) {
                continue;
            }
            // Steps hold frame:ticks pairs, so the even entry is the frame number.
            int frame = stepsOf(list, i)[step[list][i] * 2];
            if (flip) {
                g.drawFrameTransformed(kindImage[k], frame, sx, sy, 0, Sprite.TRANS_MIRROR);
            } else {
                g.drawFrame(kindImage[k], frame, sx, sy, 0);
            }
        }
    }

    /**
     * The world step, once per frame (ScreenInfo.flush). For every live sprite of every list:
     * Ai.move (also for a paused list); then, unless the list is paused or the sprite was
     * removed, the speed is added to the position, the ground changes of the action are made
     * (its landing action once it stands on ground, its falling action once it drops with no
     * ground under it) and the animation advances. When the last frame of the action has run its
     * ticks, Ai.actionFinish is called; if it returns true and did not set an action or remove
     * the sprite itself, the default follows: the queued next action (setNextAction), else the
     * action's follow-up from the kind data (another action, loop from frame 0 with the start
     * speed again, or hold the last frame). If it returns false the sprite stays on its last
     * frame.
     */
    public void update() {
        for (int l = 0; l < LISTS; l++) {
            for (int i = 0; i < CAPACITY[l]; i++) {
                if (removed[l][i]) {
                    continue;
                }
                if (ai != null) {
                    // move runs even for paused lists and may remove the sprite, so the removal
                    // check comes after it.
                    ai.move(l, i);
                }
                if (removed[l][i] || paused[l]) {
                    continue;
                }
                x[l][i] += vx[l][i];
                y[l][i] += vy[l][i];
                // The position has already used this frame's speed, including anything move set.
                // The action's own x speed is then restored, so a speed added by code lasts one
                // frame only.
                keepActionSpeed(l, i);
                // Ground changes come before advance. A landing or falling action then starts
                // counting ticks from this frame.
                ground(l, i);
                advance(l, i);
            }
        }
    }

    /**
     * An action's own x speed from the kind data holds every frame, so a speed that code adds for
     * one frame (a carrier's, HeroGame.moveHero) does not pile up; '-' keeps what code set.
     */
    private void keepActionSpeed(int l, int i) {
        int k = kind[l][i];
        int a = action[l][i];
        if (k >= 0 && k < MAX_KIND && kindVx[k] != null && a >= 0 && a < MAX_ACTION && kindVx[k][a] != NONE) {
            vx[l][i] = facing[l][i] == 2 ? -kindVx[k][a] : kindVx[k][a];
        }
    }

    private void ground(int l, int i) {
        int k = kind[l][i];
        int a = action[l][i];
        if (k < 0 || k >= MAX_KIND || kindLand[k] == null || a < 0 || a >= MAX_ACTION) {
            return;
        }
        int land = kindLand[k][a];
        int fall = kindFall[k][a];
        if (land == NONE && fall == NONE) {
            return;
        }
        // The row just below the body box, checked at its left and right edges for a tile with bit
        // 2 (can be stood on).
        int under = getBottom(l, i) + 1;
        boolean onGround = Collision.isTile(getLeft(l, i), under, 2) || Collision.isTile(getRight(l, i), under, 2);
        // Landing needs vy >= 0 so that a sprite rising through a ledge does not land. Falling
        // needs vy > 0, so a sprite at rest is not switched to its falling action.
        if (land != NONE && vy[l][i] >= 0 && onGround) {
            setAction(l, i, (byte) land);
        } else if (fall != NONE && vy[l][i] > 0 && !onGround) {
            setAction(l, i, (byte) fall);
        }
    }

    private void advance(int l, int i) {
        int[] steps = stepsOf(l, i);
        tick[l][i]++;
        // A step lasts T updates. T of 0 or 1 both advance on every update.
        if (tick[l][i] < steps[step[l][i] * 2 + 1]) {
            return;
        }
        tick[l][i] = 0;
        // Another frame:ticks pair follows, so this is not the last frame yet.
        if (step[l][i] * 2 + 2 < steps.length) {
            step[l][i]++;
            return;
        }
        // Taken before the hook, so any setAction or setRemoved inside actionFinish cancels the
        // default.
        int before = stamp[l][i];
        boolean useDefault = ai == null || ai.actionFinish(l, i);
        if (removed[l][i] || stamp[l][i] != before || !useDefault) {
            return;
        }
        // A queued action wins over the kind's follow-up. setAction clears the queue again.
        if (next[l][i] >= 0) {
            setAction(l, i, next[l][i]);
            return;
        }
        int k = kind[l][i];
        int a = action[l][i];
        // Looping is also the default when the kind has no data.
        int follow = LOOP;
        if (k >= 0 && k < MAX_KIND && kindNext[k] != null && a >= 0 && a < MAX_ACTION) {
            follow = kindNext[k][a];
        }
        if (follow == LOOP) {
            // a looping action starts over with its own speed again (a dialog stops every
            // sprite but the hero; a drifting cloud moves on after it)
            step[l][i] = 0;
            startSpeed(l, i);
        } else if (follow != HOLD) {
            setAction(l, i, (byte) follow);
        }
    }

    /** Frame:ticks pairs of the sprite's current action. */
    private int[] stepsOf(int l, int i) {
        int k = kind[l][i];
        int a = action[l][i];
        if (k >= 0 && k < MAX_KIND && kindSteps[k] != null && a >= 0 && a < MAX_ACTION && kindSteps[k][a] != null) {
            return kindSteps[k][a];
        }
        return DEFAULT_STEPS;
    }

    /** The record of the sprite's current frame. */
    private short[] frameOf(int l, int i) {
        int k = kind[l][i];
        if (k < 0 || k >= MAX_KIND || kindFrames[k] == null) {
            return EMPTY_FRAME;
        }
        int[] steps = stepsOf(l, i);
        int s = step[l][i] * 2;
        // A step past the end of the action's steps shows frame 0.
        int frame = s < steps.length ? steps[s] : 0;
        short[] f = frame >= 0 && frame < MAX_FRAME ? kindFrames[k][frame] : null;
        return f != null ? f : EMPTY_FRAME;
    }

    /** World x of a box edge given relative to the anchor, mirrored when facing left. */
    private int boxLeft(int l, int i, int bx, int bw) {
        return facing[l][i] == 2 ? x[l][i] - bx - bw : x[l][i] + bx;
    }

    /** {left, top, width, height} of box 1 (attack), 2 (body) or another (collision). */
    private int[] worldBox(int l, int i, int box) {
        // Field base in the frame record: 12 attack, 4 body, 8 collision (mask). Each box is
        // stored as x, y, w, h.
        int base = box == 1 ? 12 : box == 2 ? 4 : 8;
        short[] f = frameOf(l, i);
        // A new array on each call, so the two results in collides do not overwrite each other.
        int[] r = new int[4];
        r[0] = boxLeft(l, i, f[base], f[base + 2]);
        r[1] = y[l][i] + f[base + 1];
        r[2] = f[base + 2];
        r[3] = f[base + 3];
        return r;
    }

    /** The image of a kind (its frames are numbered as in the kind data), or null. */
    static NumberImage getImage(int k) {
        return k >= 0 && k < MAX_KIND ? kindImage[k] : null;
    }

    /**
     * Loads the kind data. The file (/da/kinds.txt) is text, one statement a line, '#' starts a
     * comment:
     *   kind ID IMAGE SPEED        starts kind ID; IMAGE is its NumberImage (under /da/), SPEED its
     *                              base speed (getBaseSpeed)
     *   copy ID                    copies the params, frames and actions of kind ID, defined above
     *   param N VALUE              starting value of param N (0 life, 1 max life, 2 contact damage,
     *                              4 drop count)
     *   frame N[-M] W H DX DY [body X Y W H] [mask X Y W H] [hit X Y W H]
     *                              frame N (or N to M) of the image: W x H drawn with its top-left
     *                              at anchor + (DX, DY); boxes relative to the anchor, facing right.
     *                              body defaults to the image rect, mask to body, hit to none
     *   action N NEXT VX VY LAND FALL F:T ...
     *                              action N shows frame F for T ticks, and so on. NEXT is the
     *                              follow-up: an action, "loop" or "hold". VX (forward) and VY are
     *                              set when the action starts; LAND is taken on ground, FALL when
     *                              dropping off it; '-' keeps the speed or means none
     * Every image named is loaded here too; a missing image leaves the kind undrawn.
     */
    void loadKinds(String path) throws IOException {
        Vector lines = readLines(path);
        int k = -1;
        for (int n = 0; n < lines.size(); n++) {
            String[] t = (String[]) lines.elementAt(n);
            String word = t[0];
            if (word.equals("kind")) {
                // A later kind line with the same ID replaces all its data with fresh defaults.
                k = Integer.parseInt(t[1]);
                kindSpeed[k] = Integer.parseInt(t[3]);
                kindParams[k] = new int[PARAMS];
                kindFrames[k] = new short[MAX_FRAME][];
                kindSteps[k] = new int[MAX_ACTION][];
                kindNext[k] = new int[MAX_ACTION];
                kindVx[k] = new int[MAX_ACTION];
                kindVy[k] = new int[MAX_ACTION];
                kindLand[k] = new int[MAX_ACTION];
                kindFall[k] = new int[MAX_ACTION];
                for (int a = 0; a < MAX_ACTION; a++) {
                    kindNext[k][a] = LOOP;
                    kindVx[k][a] = NONE;
                    kindVy[k][a] = NONE;
                    kindLand[k][a] = NONE;
                    kindFall[k][a] = NONE;
                }
                try {
                    kindImage[k] = NumberImage.load(t[2]);
                } catch (IOException ex) {
                    System.out.println("kind image " + t[2] + ": " + ex.toString());
                    kindImage[k] = null;
                }
            } else if (word.equals("copy")) {
                int from = Integer.parseInt(t[1]);
                // Copies the entries of each table, so later frame and action lines change only
                // kind k. The frame records and step arrays themselves are shared with the source
                // kind.
                System.arraycopy(kindParams[from], 0, kindParams[k], 0, PARAMS);
                System.arraycopy(kindFrames[from], 0, kindFrames[k], 0, MAX_FRAME);
                System.arraycopy(kindSteps[from], 0, kindSteps[k], 0, MAX_ACTION);
                System.arraycopy(kindNext[from], 0, kindNext[k], 0, MAX_ACTION);
                System.arraycopy(kindVx[from], 0, kindVx[k], 0, MAX_ACTION);
                System.arraycopy(kindVy[from], 0, kindVy[k], 0, MAX_ACTION);
                System.arraycopy(kindLand[from], 0, kindLand[k], 0, MAX_ACTION);
                System.arraycopy(kindFall[from], 0, kindFall[k], 0, MAX_ACTION);
            } else if (word.equals("param")) {
                // Applies to the kind of the last kind line.
                kindParams[k][Integer.parseInt(t[1])] = Integer.parseInt(t[2]);
            } else if (word.equals("frame")) {
                short[] f = new short[16];
                for (int j = 0; j < 4; j++) {
                    f[j] = (short) Integer.parseInt(t[2 + j]);
                }
                // body defaults to the image rect
                f[4] = f[2];
                f[5] = f[3];
                f[6] = f[0];
                f[7] = f[1];
                boolean maskSet = false;
                // Optional boxes come in groups of five words from word 6 on. Any label other than
                // body or mask sets the hit box, and a short trailing group is ignored.
                for (int j = 6; j + 4 < t.length; j += 5) {
                    int base = t[j].equals("body") ? 4 : t[j].equals("mask") ? 8 : 12;
                    maskSet |= base == 8;
                    for (int m = 0; m < 4; m++) {
                        f[base + m] = (short) Integer.parseInt(t[j + 1 + m]);
                    }
                }
                // Runs after all groups are read, so the mask copies the body given on this line,
                // or else the image rect.
                if (!maskSet) {
                    System.arraycopy(f, 4, f, 8, 4);
                }
                int first;
                int last;
                int dash = t[1].indexOf('-');
                // N-M includes both ends. Every frame in the range shares this one record array.
                if (dash > 0) {
                    first = Integer.parseInt(t[1].substring(0, dash));
                    last = Integer.parseInt(t[1].substring(dash + 1));
                } else {
                    first = Integer.parseInt(t[1]);
                    last = first;
                }
                for (int j = first; j <= last; j++) {
                    kindFrames[k][j] = f;
                }
            } else if (word.equals("action")) {
                int a = Integer.parseInt(t[1]);
                // Any word other than loop or hold must be an action number.
                kindNext[k][a] = t[2].equals("loop") ? LOOP : t[2].equals("hold") ? HOLD : Integer.parseInt(t[2]);
                kindVx[k][a] = number(t[3]);
                kindVy[k][a] = number(t[4]);
                kindLand[k][a] = number(t[5]);
                kindFall[k][a] = number(t[6]);
                // Each F:T word becomes a pair, for example "1:4 2:6" gives {1, 4, 2, 6}.
                int[] steps = new int[(t.length - 7) * 2];
                for (int j = 7; j < t.length; j++) {
                    int colon = t[j].indexOf(':');
                    steps[(j - 7) * 2] = Integer.parseInt(t[j].substring(0, colon));
                    steps[(j - 7) * 2 + 1] = Integer.parseInt(t[j].substring(colon + 1));
                }
                kindSteps[k][a] = steps;
            }
        }
    }

    /** A number, or NONE for "-". */
    static int number(String s) {
        return s.equals("-") ? NONE : Integer.parseInt(s);
    }

    /**
     * Reads a text resource into its non-empty lines, each split into its words; '#' comments
     * to the end of the line and blanks are dropped.
     */
    Vector readLines(String path) throws IOException {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            throw new IOException("missing " + path);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int n;
        try {
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        byte[] data = bytes.toByteArray();
        Vector lines = new Vector();
        Vector words = new Vector();
        StringBuffer word = new StringBuffer();
        boolean comment = false;
        // One position past the data reads as '\n', so a last line without a newline is still
        // emitted.
        for (int p = 0; p <= data.length; p++) {
            // One byte per character, so the text is read as single-byte characters.
            char c = p < data.length ? (char) data[p] : '\n';
            // '#' also ends a word it is attached to: "12#x" gives the word "12".
            if (c == '#') {
                comment = true;
            }
            boolean blank = c == ' ' || c == '\t' || c == '\r' || c == '\n';
            if ((blank || comment) && word.length() > 0) {
                words.addElement(word.toString());
                word.setLength(0);
            }
            if (c == '\n') {
                if (words.size() > 0) {
                    String[] line = new String[words.size()];
                    words.copyInto(line);
                    lines.addElement(line);
                    words.removeAllElements();
                }
                // A comment runs only to the end of its line.
                comment = false;
            } else if (!blank && !comment) {
                word.append(c);
            }
        }
        return lines;
    }
}
