package app.game.engine;

import game.engine.logic.BossAi;
import game.engine.logic.ScreenInfo;

/**
 * Gravity and tile collision for one sprite per call (the per-frame physics step after the
 * AI), and the tile attribute test.
 *
 * Speeds are per frame and are applied to the position by the sprite-list update after the
 * AI: settle only changes the speed, and snaps the position when the sprite meets a tile.
 * vy &gt; 0 means falling, 0 standing on ground. Tile bits: 1 solid, 2 can be stood on, 4 blocks
 * leftward movement, 8 blocks rightward movement (table FLAGS below).
 */
public class Collision {

    /**
     * Tile value to collision bits (index = tile value): 0 empty; 1 ground block (1|2|4|8:
     * solid, stood on, blocks both ways); 2 ledge (2: stood on from above only); 5 hazard floor
     * (2: stood on; hurts the hero, removes enemies). Other values carry no bits.
     */
    private static final int[] FLAGS = {0, 15, 2, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /** Speed added to vy each frame while airborne. */
    private static final int GRAVITY = 2;

    /**
     * Largest falling speed; at most 10, so a falling hero's feet first reach into a platform
     * (Loader.backMove) by no more than the 10 px it allows for catching it.
     */
    private static final int MAX_FALL = 10;

    /**
     * Sprites that fly on their own and are left alone: kind 48 in action 5 is the boss bullet,
     * which Loader.boss3Bullet moves by position and removes on a solid tile.
     */
    private static boolean exempt(int kind, int action) {
        // Only this kind and action pair is skipped. The same kind in any other action still gets
        // gravity and tile checks.
        return kind == 48 && action == 5;
    }

    /**
     * Applies gravity to sprite (list, idx) and resolves it against the tiles: a fall that
     * reaches a tile that can be stood on (bit 2) ends with the feet (getBottom) on the row above
     * it and vy 0, a rise into a solid tile (bit 1) ends at its underside, and horizontal speed
     * into a wall (bit 4 leftward, bit 8 rightward) is cut at the wall. The landing and falling
     * actions are the sprite list's (kind data), taken after the speed is applied.
     */
    public static void settle(int list, int idx) {
        // No map is loaded, for example between unloadLevel and the next loadLevel: speed and
        // position are left as they are.
        if (BossAi.screenInfo.gridValues == null) {
            return;
        }
        byte action = BossAi.sprites.getAction(list, idx);
        if (exempt(BossAi.sprites.getKind(list, idx), action)) {
            return;
        }
        int vx = BossAi.sprites.getSpeedX(list, idx);
        // Gravity is added before the tile checks. A standing sprite (vy 0) therefore probes the
        // row under its feet every frame and keeps vy 0 while ground is there.
        int vy = BossAi.sprites.getSpeedY(list, idx) + GRAVITY;
        // The clamp also keeps vy inside byte range for the setSpeed call at the end.
        if (vy > MAX_FALL) {
            vy = MAX_FALL;
        }

        if (vy < 0) {
            // Rising: the head stops under a solid tile.
            int top = BossAi.sprites.getTop(list, idx);
            int x = BossAi.sprites.getX(list, idx);
            if (isTile(x, top + vy, 1)) {
                // Snap to the top of the next tile row; + binds tighter than <<. With 16 px tiles
                // (shift 4), top + vy = 37 gives row 2 and underside 48, so the sprite moves down
                // by 48 - top.
                int underside = ((top + vy) >> ScreenInfo.shiftY) + 1 << ScreenInfo.shiftY;
                BossAi.sprites.setY(list, idx, BossAi.sprites.getY(list, idx) + underside - top);
                vy = 0;
            }
        } else {
            // Falling or standing: look for ground in the rows the feet cross this frame; a
            // standing sprite (vy 0 before gravity) finds it right under its feet.
            int bottom = BossAi.sprites.getBottom(list, idx);
            int left = BossAi.sprites.getLeft(list, idx);
            int right = BossAi.sprites.getRight(list, idx);
            int mid = BossAi.sprites.getX(list, idx);
            // Even at vy 0 the probe reaches 1 px below the feet, so a sprite standing on flat
            // ground does not start falling.
            int reach = bottom + (vy > 0 ? vy : 1);
            // Rows are tested top-down from the first row below the feet, so the nearest ground
            // wins. With 16 px tiles, bottom 47 and vy 10, only row 3 (y 48) is tested, since 64 >
            // 57.
            for (int row = (bottom + 1) >> ScreenInfo.shiftY; (row << ScreenInfo.shiftY) <= reach; row++) {
                int py = row << ScreenInfo.shiftY;
                // When the feet are mid-tile, the first row begins above bottom + 1. Probe bottom
                // + 1 instead, which lies in that same row.
                if (py <= bottom) {
                    py = bottom + 1;
                }
                if (isTile(left, py, 2) || isTile(right, py, 2) || isTile(mid, py, 2)) {
                    // Put the feet on the last pixel above the ground row. With 16 px tiles,
                    // bottom 40 and ground in row 3: 48 - 1 - 40 = 7 px down.
                    BossAi.sprites.setY(list, idx, BossAi.sprites.getY(list, idx) + (row << ScreenInfo.shiftY) - 1 - bottom);
                    vy = 0;
                    break;
                }
            }
        }

        // Walls: sampled at the middle of the collision box and just above the feet.
        if (vx != 0) {
            // Walls are tested against the collision box; the floor above uses the sprite's bounds
            // (getLeft, getRight, getBottom).
            int left = BossAi.sprites.getCollisionLeft(list, idx);
            int right = left + BossAi.sprites.getBoxWidth(list, idx) - 1;
            int midY = BossAi.sprites.getCollisionTop(list, idx) + BossAi.sprites.getBoxHeight(list, idx) / 2;
            int lowY = BossAi.sprites.getBottom(list, idx) - 1;
            if (vx < 0 && (isTile(left + vx, midY, 4) || isTile(left + vx, lowY, 4))) {
                // Move the box's left edge to the first pixel right of the wall tile.
                int edge = ((left + vx) >> ScreenInfo.shiftX) + 1 << ScreenInfo.shiftX;
                BossAi.sprites.setX(list, idx, BossAi.sprites.getX(list, idx) + edge - left);
                vx = 0;
            } else if (vx > 0 && (isTile(right + vx, midY, 8) || isTile(right + vx, lowY, 8))) {
                // Move the box's right edge to the last pixel left of the wall tile. With 16 px
                // tiles, right + vx = 70 gives edge 64, so right ends at 63.
                int edge = ((right + vx) >> ScreenInfo.shiftX) << ScreenInfo.shiftX;
                BossAi.sprites.setX(list, idx, BossAi.sprites.getX(list, idx) + (edge - 1) - right);
                vx = 0;
            }
        }

        // Only speeds are written here; the sprite-list update moves the position by them
        // afterwards.
        BossAi.sprites.setSpeed(list, idx, (byte) vx, (byte) vy);
    }

    /** True if the tile at world (x, y) has collision bit {@code type} (1, 2, 4 or 8). */
    public static boolean isTile(int x, int y, int type) {
        int value = BossAi.screenInfo.getTile(x, y);
        // Values outside the table count as having no collision bits.
        if (value < 0 || value >= FLAGS.length) {
            return false;
        }
        return (FLAGS[value] & type) != 0;
    }
}
