package game.engine.logic;

import java.util.Random;

import game.engine.media.NumberImage;
import game.engine.platform.Canvas2;

/**
 * The tile map of the current level and the camera that looks at it (BossAi.screenInfo).
 *
 * The state lives in the public arrays the debug overlay (MapRenderer) reads:
 * <ul>
 * <li>{@code gridValues[row][col]}: tile value of each cell;</li>
 * <li>{@code gridSize}: [0] number of cells, [1] tile width, [2] tile height, [3] columns,
 * [4] rows;</li>
 * <li>{@code bounds[axis][n]}, axis 0 = x, 1 = y: see the B_ constants; [3] is the camera
 * (world position of the view's top-left corner, shake included) and [14] the view size.</li>
 * </ul>
 *
 * Tile values and the collision bits Collision (app.game.engine) gives them:
 * <pre>
 * value  bits          meaning
 *   0    0             empty
 *   1    1|2|4|8 = 15  ground block: solid, can be stood on, blocks both ways
 *   2    2             ledge: can be stood on from above, passed from below and the sides
 *   5    2             hazard floor: stood on; hurts the hero, removes enemies
 * </pre>
 * Bit 1 = solid (removes the boss bullet, stops a rise), 2 = can be stood on, 4 = blocks
 * leftward movement, 8 = blocks rightward movement. Any other value carries no bits. Outside
 * the map the left, right and bottom count as ground (1), above the map as empty (0).
 *
 * Camera: it follows a sprite (follow), pans to a goal (setTarget, setPosition,
 * placeSprite) or stays put (stopFollowing). The goal is clamped to the region (the whole map,
 * or the rectangle of setRegion). {@code ready} is true once the camera has reached its goal;
 * while following, a cleared {@code ready} makes the next step jump straight onto the sprite.
 */
public class ScreenInfo {

    /** Colour of a tile drawn when its image is missing (index = tile value). */
    private static final int[] TILE_COLORS = {0, 0x806030, 0x808080, 0, 0, 0xd02020, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /** Colour behind the tiles. */
    private static final int SKY = 0x202060;

    /** Frames a shake(dx, dy) lasts. */
    private static final int SHAKE_FRAMES = 6;

    /** Pan step (px per frame) of setTarget and setPosition. */
    private static final int PAN_STEP = 8;

    // bounds[axis][n] slots
    static final int B_VIEW = 0;        // viewport origin on the screen
    static final int B_MIN = 1;         // region start (world)
    /**
     * Exclusive, so the largest camera value clamp allows is B_MAX - B_SIZE.
     */
    static final int B_MAX = 2;         // region end (world, exclusive)
    static final int B_CAMERA = 3;      // camera, shake included
    static final int B_BASE = 4;        // camera without shake
    static final int B_GOAL = 5;        // pan goal (top-left)
    static final int B_STEP = 6;        // pan step per frame
    static final int B_MARK = 7;        // marker: screen point where the followed sprite is kept
    static final int B_MARK_STEP = 8;   // marker: most the camera scrolls per frame while following
    static final int B_SHAKE = 9;       // shake amplitude
    static final int B_OFFSET = 10;     // current shake offset
    static final int B_MAP = 11;        // map size in px
    static final int B_FLAG = 12;       // script op 2 store (setFlag)
    static final int B_VALUE = 13;      // script op 3 store (setValue)
    static final int B_SIZE = 14;       // view size

    // camera modes
    private static final int STILL = 0;
    private static final int FOLLOW = 1;
    private static final int PAN = 2;
    private static final int PAN_SPRITE = 3;

    /** log2 of the tile width / height: tile units to world px. */
    public static int shiftX = 4;
    public static int shiftY = 4;

    /**
     * Fifteen slots per axis, 0 to 14, one for each B_ constant.
     */
    public int[][] bounds = new int[2][15];
    public int[] gridSize = new int[5];
    public int[][] gridValues;

    /** True once the camera has reached its goal. */
    public boolean ready = false;

    private int mode = STILL;
    private int spriteList = -1;
    private int spriteIndex = -1;
    private int shakeMode = 0;
    private int shakeAxis = 0;
    private int shakeFrames = 0;
    private int shakeTick = 0;
    private NumberImage[] tileImages = new NumberImage[16];
    private boolean[] tileTried = new boolean[16];
    private Random random = new Random();

    public ScreenInfo() {
        // 16 px tiles by default, which matches shiftX = shiftY = 4 until loadMap sets the real
        // size.
        gridSize[1] = 16;
        gridSize[2] = 16;
        bounds[0][B_STEP] = PAN_STEP;
        bounds[1][B_STEP] = PAN_STEP;
    }

    /** World x to screen x through the camera. */
    public static int toScreenX(int x) {
        return x - BossAi.screenInfo.bounds[0][B_CAMERA] + BossAi.screenInfo.bounds[0][B_VIEW];
    }

    /** World y to screen y through the camera. */
    public static int toScreenY(int y) {
        return y - BossAi.screenInfo.bounds[1][B_CAMERA] + BossAi.screenInfo.bounds[1][B_VIEW];
    }

    /**
     * Installs a level's tile grid (GameState.loadLevel): sizes, the region reset to the whole
     * map, the camera left to settle on the next step.
     */
    void loadMap(int[][] grid, int tileW, int tileH) {
        gridValues = grid;
        gridSize[4] = grid.length;
        gridSize[3] = grid.length > 0 ? grid[0].length : 0;
        gridSize[0] = gridSize[3] * gridSize[4];
        gridSize[1] = tileW;
        gridSize[2] = tileH;
        // log2 rounds down. A 24 px tile gives shift 4, so getTile and drawBackdrop place tiles 16
        // px apart while gridSize[1] stays 24.
        shiftX = log2(tileW);
        shiftY = log2(tileH);
        // Map size in px, for example 40 columns << 4 = 640. The default region and clamp limits
        // come from it.
        bounds[0][B_MAP] = gridSize[3] << shiftX;
        bounds[1][B_MAP] = gridSize[4] << shiftY;
        for (int a = 0; a < 2; a++) {
            bounds[a][B_MIN] = 0;
            bounds[a][B_MAX] = bounds[a][B_MAP];
            bounds[a][B_OFFSET] = 0;
        }
        shakeFrames = 0;
        mode = STILL;
        // Cleared so that a follow() made before the next step jumps onto the sprite rather than
        // scrolling over from the previous level's camera. In STILL mode the next step sets it
        // again.
        ready = false;
    }

    /** Drops the tile grid (the level's data is freed when the scene is left). */
    void clearMap() {
        // Tile size and B_MAP are kept. With no grid, getTile reports ground (1) for every cell at
        // y >= 0.
        gridValues = null;
        gridSize[0] = 0;
        gridSize[3] = 0;
        gridSize[4] = 0;
    }

    /** Frees the tile images. */
    void releaseImages() {
        for (int i = 0; i < tileImages.length; i++) {
            if (tileImages[i] != null) {
                tileImages[i].release();
                tileImages[i] = null;
            }
            // Reset so that tileImage tries to load the file again on the next draw.
            tileTried[i] = false;
        }
    }

    private static int log2(int v) {
        int s = 0;
        // Floor of log2: 16 gives 4, 17 to 31 also give 4, and 0 or 1 give 0.
        while ((1 << (s + 1)) <= v) {
            s++;
        }
        return s;
    }

    /** Tile value at world pixel (x, y). */
    public int getTile(int x, int y) {
        // Tested before the grid check, so everything above the top reads as empty, even when no
        // map is loaded.
        if (y < 0) {
            return 0;
        }
        // Arithmetic shift rounds down, so x = -1 gives col -1, which the next test treats as the
        // left wall.
        int col = x >> shiftX;
        int row = y >> shiftY;
        if (gridValues == null || col < 0 || col >= gridSize[3] || row >= gridSize[4]) {
            return 1;
        }
        return gridValues[row][col];
    }

    /** Map width in px. */
    public int getWidth() {
        return bounds[0][B_MAP];
    }

    public int getCameraX() {
        return bounds[0][B_CAMERA];
    }

    public int getCameraY() {
        return bounds[1][B_CAMERA];
    }

    public int getViewWidth() {
        return bounds[0][B_SIZE];
    }

    public boolean isReady() {
        return ready;
    }

    /** The on-screen rectangle the map is drawn into. */
    public void setViewport(int x, int y, int w, int h) {
        bounds[0][B_VIEW] = x;
        bounds[1][B_VIEW] = y;
        bounds[0][B_SIZE] = w;
        bounds[1][B_SIZE] = h;
    }

    /**
     * Follow anchor: the screen point (x, y) where the followed sprite's anchor is kept, and the
     * most the camera scrolls per frame on each axis (dx, dy) while following.
     */
    public void setMarker(int x, int y, int dx, int dy) {
        bounds[0][B_MARK] = x;
        bounds[1][B_MARK] = y;
        bounds[0][B_MARK_STEP] = dx;
        bounds[1][B_MARK_STEP] = dy;
    }

    /** Script op 2: stored as given (slot B_FLAG); the camera does not read it. */
    public void setFlag(int a, int b) {
        bounds[0][B_FLAG] = a;
        bounds[1][B_FLAG] = b;
    }

    /** Script op 3: stored as given (slot B_VALUE); the camera does not read it. */
    public void setValue(int a, int b) {
        bounds[0][B_VALUE] = a;
        bounds[1][B_VALUE] = b;
    }

    /** The camera follows sprite (list, index) from now on. */
    public void follow(int list, int index) {
        spriteList = list;
        spriteIndex = index;
        mode = FOLLOW;
    }

    /** Stops following (or panning); the camera stays where it is. */
    public void stopFollowing() {
        mode = STILL;
        spriteList = -1;
        spriteIndex = -1;
    }

    /** Pans so that the view is centred on world point (x, y); ready when it arrives. */
    public void setTarget(int x, int y) {
        // Shifts by half the view: view width 240 and x = 500 give a corner goal of 380, before
        // clamping.
        startPan(x - bounds[0][B_SIZE] / 2, y - bounds[1][B_SIZE] / 2, PAN_STEP, PAN_STEP);
    }

    /** Pans so that the view's top-left corner reaches world point (x, y); ready when it arrives. */
    public void setPosition(int x, int y) {
        startPan(x, y, PAN_STEP, PAN_STEP);
    }

    /**
     * Pans onto sprite (list, index), at most stepX / stepY px per frame, until the sprite sits
     * at the marker point; ready when it arrives, then the camera stays.
     */
    public void placeSprite(int list, int index, int stepX, int stepY) {
        spriteList = list;
        spriteIndex = index;
        bounds[0][B_STEP] = stepX;
        bounds[1][B_STEP] = stepY;
        mode = PAN_SPRITE;
        ready = false;
    }

    private void startPan(int x, int y, int stepX, int stepY) {
        bounds[0][B_GOAL] = x;
        bounds[1][B_GOAL] = y;
        bounds[0][B_STEP] = stepX;
        bounds[1][B_STEP] = stepY;
        mode = PAN;
        ready = false;
    }

    /**
     * Limits the camera to world rectangle (x, y, w, h); a width or height of 0 or less gives the
     * whole map back.
     */
    public void setRegion(int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            bounds[0][B_MIN] = 0;
            bounds[1][B_MIN] = 0;
            bounds[0][B_MAX] = bounds[0][B_MAP];
            bounds[1][B_MAX] = bounds[1][B_MAP];
        } else {
            bounds[0][B_MIN] = x;
            bounds[1][B_MIN] = y;
            bounds[0][B_MAX] = x + w;
            bounds[1][B_MAX] = y + h;
        }
    }

    /** Jitters the camera by up to dx / dy px for a few frames. */
    public void shake(int dx, int dy) {
        // The 4-argument call first writes the larger amplitude to both axes. These two lines must
        // come after it so that each axis gets its own amplitude.
        shake(1, 2, dx > dy ? dx : dy, SHAKE_FRAMES);
        bounds[0][B_SHAKE] = dx;
        bounds[1][B_SHAKE] = dy;
    }

    /**
     * Shakes the camera for {@code frames} frames. mode 1 jitters at random within the
     * amplitude, mode 2 swings between +amplitude and -amplitude every frame. axis 0 shakes x,
     * 1 shakes y, 2 both. A shake already running is replaced.
     */
    public void shake(int mode, int axis, int amplitude, int frames) {
        shakeMode = mode;
        shakeAxis = axis;
        shakeFrames = frames;
        shakeTick = 0;
        // Axis 1 zeroes the x amplitude and axis 0 zeroes the y amplitude. stepShake gives a zero
        // amplitude a zero offset.
        bounds[0][B_SHAKE] = axis == 1 ? 0 : amplitude;
        bounds[1][B_SHAKE] = axis == 0 ? 0 : amplitude;
    }

    /** The per-frame world step: the sprite lists, then the camera. */
    public void update() {
        // Sprites move first, so the camera follows their positions for this frame.
        BossAi.sprites.update();
        stepCamera();
    }

    private void stepCamera() {
        switch (mode) {
            case FOLLOW:
                if (spriteAlive()) {
                    // Screen x = world - camera + view, so keeping the sprite at the marker needs
                    // camera = spriteX - marker + view. For example, sprite 300, marker 120 and
                    // view 0 give camera 180.
                    int gx = clamp(0, BossAi.sprites.getX(spriteList, spriteIndex) - (bounds[0][B_MARK] - bounds[0][B_VIEW]));
                    int gy = clamp(1, BossAi.sprites.getY(spriteList, spriteIndex) - (bounds[1][B_MARK] - bounds[1][B_VIEW]));
                    // Not ready means a new follow or a new map, so the camera jumps straight to
                    // the goal. After that it scrolls by at most B_MARK_STEP per frame.
                    if (!ready) {
                        bounds[0][B_BASE] = gx;
                        bounds[1][B_BASE] = gy;
                    } else {
                        bounds[0][B_BASE] = approach(bounds[0][B_BASE], gx, bounds[0][B_MARK_STEP]);
                        bounds[1][B_BASE] = approach(bounds[1][B_BASE], gy, bounds[1][B_MARK_STEP]);
                    }
                }
                // Set even when the sprite is gone. The camera then stays where it is, still in
                // FOLLOW mode.
                ready = true;
                break;
            case PAN_SPRITE:
                if (spriteAlive()) {
                    // The goal is not clamped here; panStep clamps it.
                    bounds[0][B_GOAL] = BossAi.sprites.getX(spriteList, spriteIndex) - (bounds[0][B_MARK] - bounds[0][B_VIEW]);
                    bounds[1][B_GOAL] = BossAi.sprites.getY(spriteList, spriteIndex) - (bounds[1][B_MARK] - bounds[1][B_VIEW]);
                } else {
                    // With the sprite gone the goal becomes the current base, so the pan ends at
                    // this step and the mode turns STILL.
                    bounds[0][B_GOAL] = bounds[0][B_BASE];
                    bounds[1][B_GOAL] = bounds[1][B_BASE];
                }
                if (panStep()) {
                    mode = STILL;
                }
                break;
            case PAN:
                // PAN mode does not end when the goal is reached. The base keeps tracking the
                // clamped goal, so a later setRegion can move it again.
                panStep();
                break;
            default:
                ready = true;
                break;
        }
        // Clamped every frame in every mode, so a new region takes effect on the next step even
        // when the camera is still.
        bounds[0][B_BASE] = clamp(0, bounds[0][B_BASE]);
        bounds[1][B_BASE] = clamp(1, bounds[1][B_BASE]);
        stepShake();
        // The shake offset is added after the clamp, so a shake can show up to its amplitude past
        // the region edge.
        bounds[0][B_CAMERA] = bounds[0][B_BASE] + bounds[0][B_OFFSET];
        bounds[1][B_CAMERA] = bounds[1][B_BASE] + bounds[1][B_OFFSET];
    }

    /** Moves the base toward the clamped goal; returns (and sets ready) once it is there. */
    private boolean panStep() {
        int gx = clamp(0, bounds[0][B_GOAL]);
        int gy = clamp(1, bounds[1][B_GOAL]);
        bounds[0][B_BASE] = approach(bounds[0][B_BASE], gx, bounds[0][B_STEP]);
        bounds[1][B_BASE] = approach(bounds[1][B_BASE], gy, bounds[1][B_STEP]);
        // Only ever set here, never cleared. The pan-starting methods clear it.
        if (bounds[0][B_BASE] == gx && bounds[1][B_BASE] == gy) {
            ready = true;
        }
        return ready;
    }

    private void stepShake() {
        if (shakeFrames <= 0) {
            // When the shake ends, the offset goes back to 0 so the camera returns to the clamped
            // base.
            bounds[0][B_OFFSET] = 0;
            bounds[1][B_OFFSET] = 0;
            return;
        }
        shakeFrames--;
        shakeTick++;
        for (int a = 0; a < 2; a++) {
            int amp = bounds[a][B_SHAKE];
            if (amp <= 0) {
                bounds[a][B_OFFSET] = 0;
            } else if (shakeMode == 2) {
                // shakeTick is already 1 on the first frame, so the swing starts at -amp and then
                // alternates with +amp.
                bounds[a][B_OFFSET] = (shakeTick & 1) == 0 ? amp : -amp;
            } else {
                // Java's % keeps the sign of nextInt(), so the offset lies in [-amp, amp]. Every
                // mode other than 2 jitters this way.
                bounds[a][B_OFFSET] = random.nextInt() % (amp + 1);
            }
        }
    }

    private boolean spriteAlive() {
        // Also checks the index against the list size, because spriteIndex is set by callers
        // without checks.
        return spriteList >= 0 && spriteIndex >= 0 && spriteIndex < BossAi.sprites.getCount(spriteList) && !BossAi.sprites.isRemoved(spriteList, spriteIndex);
    }

    /** Keeps the view inside the region; a region smaller than the view pins it to the start. */
    private int clamp(int axis, int v) {
        // The end limit is applied before the start limit. When the region is smaller than the
        // view, the start wins: a region of 0 to 200 with a 240 px view gives max -40, and v ends
        // up at 0.
        int max = bounds[axis][B_MAX] - bounds[axis][B_SIZE];
        if (v > max) {
            v = max;
        }
        if (v < bounds[axis][B_MIN]) {
            v = bounds[axis][B_MIN];
        }
        return v;
    }

    private static int approach(int from, int to, int step) {
        // A step of 0 or less means no speed limit, so the value jumps straight to the target.
        if (step <= 0 || from == to) {
            return to;
        }
        if (to > from) {
            // The last step is shortened so the value never overshoots: from 0 toward 5 with step
            // 8 gives 5.
            return to - from > step ? from + step : to;
        }
        return from - to > step ? from - step : to;
    }

    /**
     * Draws the tile grid seen by the camera into the viewport: the sky colour, then one image
     * per non-empty tile (/da/t{value}.dat; a tile without an image is filled with its colour).
     */
    public void drawBackdrop(Canvas2 g) {
        int vx = bounds[0][B_VIEW];
        int vy = bounds[1][B_VIEW];
        int vw = bounds[0][B_SIZE];
        int vh = bounds[1][B_SIZE];
        g.setClip(vx, vy, vw, vh);
        g.setColor(SKY);
        g.fillRect(vx, vy, vw, vh);
        if (gridValues == null) {
            return;
        }
        int tw = gridSize[1];
        int th = gridSize[2];
        int camX = bounds[0][B_CAMERA];
        int camY = bounds[1][B_CAMERA];
        // Visible tile range. camX + vw - 1 is the last visible pixel. For example, camX 100, vw
        // 240 and shift 4 give columns 6 to 21.
        int c0 = camX >> shiftX;
        int r0 = camY >> shiftY;
        int c1 = (camX + vw - 1) >> shiftX;
        int r1 = (camY + vh - 1) >> shiftY;
        // A negative camera (from shake, or a region smaller than the view) would index before the
        // grid, so the range is cut to it.
        if (c0 < 0) {
            c0 = 0;
        }
        if (r0 < 0) {
            r0 = 0;
        }
        if (c1 >= gridSize[3]) {
            c1 = gridSize[3] - 1;
        }
        if (r1 >= gridSize[4]) {
            r1 = gridSize[4] - 1;
        }
        for (int row = r0; row <= r1; row++) {
            // A tile that is partly visible gets a negative or past-edge screen position; the
            // viewport clip trims it.
            int sy = vy + (row << shiftY) - camY;
            for (int col = c0; col <= c1; col++) {
                int v = gridValues[row][col];
                // Skips empty tiles, negative values and values 16 and above. This also keeps v
                // inside TILE_COLORS and tileImages.
                if (v <= 0 || v >= tileImages.length) {
                    continue;
                }
                int sx = vx + (col << shiftX) - camX;
                NumberImage img = tileImage(v);
                if (img != null) {
                    g.drawImage(img, sx, sy, 0);
                } else {
                    g.setColor(TILE_COLORS[v]);
                    g.fillRect(sx, sy, tw, th);
                }
            }
        }
    }

    private NumberImage tileImage(int v) {
        // The load is tried once per value, so a missing file is not looked up every frame until
        // releaseImages.
        if (!tileTried[v]) {
            tileTried[v] = true;
            try {
                tileImages[v] = NumberImage.load("t" + v + ".dat");
            } catch (Exception e) {
                tileImages[v] = null;
            }
        }
        return tileImages[v];
    }
}
