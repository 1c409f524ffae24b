package game.engine.logic;

import java.util.Random;

/**
 * Small integer helpers for game logic (the random script values of expression 30).
 */
public class MathUtil {

    private static final Random random = new Random();

    /**
     * A uniform random int in [min, max], both ends included; min when max is below min.
     */
    public static int pick(int min, int max) {
        if (max <= min) {
            return min;
        }
        // Adding 1 makes max reachable: pick(3, 5) draws nextInt(3) and returns 3, 4 or 5.
        return min + random.nextInt(max - min + 1);
    }
}
