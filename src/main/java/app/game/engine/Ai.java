package app.game.engine;

import game.engine.platform.Canvas2;

/**
 * Sprite behaviour hooks. The sprite lists (BossAi.sprites, registered with setAi) call
 * move once per frame for every live sprite and actionFinish when a sprite's action has played
 * its last frame. Loader implements it.
 */
public interface Ai {

    /** Per-frame step of sprite (list, index); called before the list applies speeds. */
    boolean move(int list, int index);

    /**
     * The action of sprite (list, index) has ended. True asks the lists for the default (the
     * queued next action, else the action's own follow-up from the kind data); false means the
     * implementation has handled it and the sprite keeps its last frame unless it set an action.
     */
    boolean actionFinish(int list, int index);

    /** Drawing hook. */
    void paint(Canvas2 g);

    /** Drawing hook with the view offset. */
    void paintAt(Canvas2 g, int dx, int dy);

    /** Drawing hook above the sprites, with the view offset. */
    void paintTop(Canvas2 g, int dx, int dy);
}
