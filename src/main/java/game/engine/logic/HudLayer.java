package game.engine.logic;

/**
 * The fourth (magenta) box of MapRenderer's debug overlay. The overlay already shows a sprite's
 * anchor box, collision box and attack box; this one is the body box its frame is drawn in
 * (BossAi.sprites getLeft/Top/Right/Bottom), in world coordinates.
 */
public class HudLayer {

    public static int getHudX(int list, int index) {
        return BossAi.sprites.getLeft(list, index);
    }

    public static int getHudY(int list, int index) {
        return BossAi.sprites.getTop(list, index);
    }

    public static int getHudW(int list, int index) {
        // Right minus left is the body width from the frame record, so this equals
        // SpriteLists.getWidth for the same sprite in either facing.
        return BossAi.sprites.getRight(list, index) - BossAi.sprites.getLeft(list, index);
    }

    public static int getHudH(int list, int index) {
        // Bottom minus top is the body height, frame field 7.
        return BossAi.sprites.getBottom(list, index) - BossAi.sprites.getTop(list, index);
    }
}
