/*
 * Each method except sqrt passes its arguments unchanged to a StringUtil helper; the three random
 * methods are the same call under different names, while sqrt finds its result by Newton's
 * iteration on longs.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Game-side names for the StringUtil helpers, plus an integer square root.
 */
public final class GameUtil {
    public static boolean rangesOverlap(int a, int aLen, int b, int bLen) {
        return StringUtil.overlaps(a, aLen, b, bLen);
    }

    public static String[] split(String s, String sep) {
        return StringUtil.split(s, sep);
    }

    public static int randomBetween(int lo, int hi) {
        return StringUtil.randomInt(lo, hi);
    }

    public static int randomInt(int lo, int hi) {
        return StringUtil.randomInt(lo, hi);
    }

    public static int random(int lo, int hi) {
        return StringUtil.randomInt(lo, hi);
    }

    public static boolean chance(int n, int outOf) {
        return StringUtil.chance(n, outOf);
    }

    public static String[] wrapText(String text, int width, Font font) {
        return StringUtil.wrapText(text, width, font);
    }

    /**
     * Integer square root, rounded down; 0 for n <= 0.
     */
    public static int sqrt(int n) {
        if (n <= 0) {
            return 0;
        }
        // Working in long keeps x + 1 from overflowing when n is Integer.MAX_VALUE.
        long x = n;
        long y = (x + 1) / 2;
        // The estimate falls until it stops decreasing. For example, n = 10 gives x = 10, y = 5,
        // then y = 3, then y = 3 again, so 3 is returned.
        while (y < x) {
            x = y;
            y = (x + n / x) / 2;
        }
        return (int) x;
    }
}
