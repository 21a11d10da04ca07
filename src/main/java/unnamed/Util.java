/*
 * Integer helpers for grid distances between two points and a random value in an inclusive range,
 * all drawn from one shared Random.
 */
package unnamed;

import java.util.Random;

public class Util {
    private static final Random random = new Random();

    public static int manhattan(int x1, int y1, int x2, int y2) {
        return Math.abs(x1 - x2) + Math.abs(y1 - y2);
    }

    public static int chebyshev(int x1, int y1, int x2, int y2) {
        return Math.max(Math.abs(x1 - x2), Math.abs(y1 - y2));
    }

    /** A random number from low to high, both included. */
    public static int random(int low, int high) {
        // nextInt's bound is high - low + 1, so random(2, 5) adds 0 to 3 to 2.
        return low + random.nextInt(high - low + 1);
    }
}
