package app.game.engine;

import game.engine.logic.BossAi;

/**
 * Ground movement for the chasing enemy kinds (29, 61, 63, 65, 69; Loader calls it only while
 * pathing is on, for an enemy that can act and is not captured).
 *
 * The actions these kinds share (Loader's tables): 0 stand, 1 walk, 2 hurt, 5 attack. Other
 * actions (death, hold, reactions) are left alone. Facing: 2 = left, 3 = right.
 */
public class PathFinder {

    private static final byte STAND = 0;
    private static final byte WALK = 1;
    private static final byte HURT = 2;
    private static final byte ATTACK = 5;

    private static final byte LEFT = 2;
    private static final byte RIGHT = 3;

    /** Horizontal distance within which the hero is noticed. */
    private static final int SIGHT = 200;

    /** Vertical distance within which an attack is started. */
    private static final int REACH_Y = 40;

    /** Walking speed for a kind whose base speed is 0. */
    private static final int DEFAULT_SPEED = 2;

    /** The sprite strike() has just set up, so that onActionEnd() does not undo it. */
    private static int struckList = -1;
    /**
     * Only one pending strike is remembered. A second strike before the first sprite's onActionEnd
     * replaces it.
     */
    private static int struckIndex = -1;

    /** Horizontal distance at which the kind attacks: kind 69 shoots from afar. */
    private static int attackRange(int kind) {
        // Distances are in world pixels.
        return kind == 69 ? 120 : 30;
    }

    private static byte facing(int list, int idx, int targetX) {
        // Equal x counts as facing right.
        return targetX < BossAi.sprites.getX(list, idx) ? LEFT : RIGHT;
    }

    /**
     * Every frame: while standing or walking, walks toward the target (turning to face it),
     * stops within attack range and stands when the target is out of sight. In any other
     * action the enemy does not slide.
     */
    public static void approach(int list, int idx, int targetList, int targetIdx) {
        byte action = BossAi.sprites.getAction(list, idx);
        if (action != STAND && action != WALK) {
            BossAi.sprites.setSpeedX(list, idx, 0);
            return;
        }
        int tx = BossAi.sprites.getX(targetList, targetIdx);
        int dx = tx - BossAi.sprites.getX(list, idx);
        int dist = dx < 0 ? -dx : dx;
        byte face = facing(list, idx, tx);
        // Within attack range the enemy only stops. The attack itself starts in onActionEnd, when
        // the current stand or walk ends.
        if (dist <= attackRange(BossAi.sprites.getKind(list, idx)) || dist > SIGHT) {
            BossAi.sprites.setSpeedX(list, idx, 0);
            if (action != STAND) {
                BossAi.sprites.setActionFacing(list, idx, STAND, face);
            } else if (dist <= SIGHT) {
                BossAi.sprites.setDirection(list, idx, face);
            }
            return;
        }
        // setActionFacing is called only when the action or facing changes, not every frame of the
        // same walk.
        if (action != WALK || BossAi.sprites.getDirection(list, idx) != face) {
            BossAi.sprites.setActionFacing(list, idx, WALK, face);
        }
        // Base speed is used as a magnitude, and the sign comes from facing: base 3 facing left
        // gives -3.
        int speed = BossAi.sprites.getBaseSpeed(list, idx);
        if (speed <= 0) {
            speed = DEFAULT_SPEED;
        }
        BossAi.sprites.setSpeedX(list, idx, face == LEFT ? -speed : speed);
    }

    /**
     * When the hurt action ends: the enemy hits back, turning to the hero and starting its
     * attack where it stands.
     */
    public static void strike(int list, int idx) {
        // Param 0 must be positive for the enemy to strike back. Otherwise the hurt end falls
        // through to onActionEnd, which returns it to standing.
        if (BossAi.sprites.getParam(list, idx, 0) <= 0) {
            return;
        }
        int hx = BossAi.sprites.getX(BossAi.heroList, BossAi.heroIndex);
        BossAi.sprites.setSpeedX(list, idx, 0);
        BossAi.sprites.setActionFacing(list, idx, ATTACK, facing(list, idx, hx));
        // onActionEnd runs for this same action end and would turn ATTACK back into STAND; the
        // mark makes it keep the attack once.
        struckList = list;
        struckIndex = idx;
    }

    /**
     * At every action end, after strike: an attack that ended goes back to standing; a stand or
     * walk that ended starts an attack when the hero is within range (this is the pause between
     * two attacks); a hurt that ended without a strike goes back to standing. An action strike
     * has just set is kept.
     */
    public static void onActionEnd(int list, int idx) {
        if (struckList == list && struckIndex == idx) {
            struckList = -1;
            struckIndex = -1;
            return;
        }
        byte action = BossAi.sprites.getAction(list, idx);
        int hx = BossAi.sprites.getX(BossAi.heroList, BossAi.heroIndex);
        if (action == ATTACK || action == HURT) {
            BossAi.sprites.setSpeedX(list, idx, 0);
            BossAi.sprites.setAction(list, idx, STAND);
        } else if (action == STAND || action == WALK) {
            int dx = hx - BossAi.sprites.getX(list, idx);
            // Height is compared at the feet, so an enemy does not attack a hero more than 40 px
            // above or below it.
            int dy = BossAi.sprites.getBottom(BossAi.heroList, BossAi.heroIndex) - BossAi.sprites.getBottom(list, idx);
            if (dx < 0) {
                dx = -dx;
            }
            if (dy < 0) {
                dy = -dy;
            }
            if (dx <= attackRange(BossAi.sprites.getKind(list, idx)) && dy <= REACH_Y) {
                BossAi.sprites.setSpeedX(list, idx, 0);
                BossAi.sprites.setActionFacing(list, idx, ATTACK, facing(list, idx, hx));
            }
        }
    }
}
