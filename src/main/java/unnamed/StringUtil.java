package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Text, random and small numeric helpers shared by the game code. GameUtil delegates here.
 */
public final class StringUtil {
    private static final Random random = new Random();

    /**
     * Splits s on the literal text sep. Empty pieces are kept, a trailing one included, and
     * nothing is trimmed. For example, "a,,b," on "," gives {"a","","b",""}.
     */
    public static String[] split(String s, String sep) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(sep, start)) != -1) {
            parts.addElement(s.substring(start, end));
            start = end + sep.length();
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static String[] splitString(String s, String sep) {
        return split(s, sep);
    }

    /**
     * Uniform integer in [lo, hi], both ends included.
     */
    public static int randomInt(int lo, int hi) {
        return lo + random.nextInt(hi - lo + 1);
    }

    public static int randomRange(int lo, int hi) {
        return randomInt(lo, hi);
    }

    /**
     * True with probability n / outOf.
     */
    public static boolean chance(int n, int outOf) {
        return randomInt(1, outOf) <= n;
    }

    /**
     * Whether the spans [a, a + aLen] and [b, b + bLen] meet; called once per axis. Touching
     * counts: Mover stops a box one pixel short of a block, which is clear only under this test.
     */
    public static boolean overlaps(int a, int aLen, int b, int bLen) {
        return a <= b + bLen && b <= a + aLen;
    }

    public static boolean overlapRange(int a, int aLen, int b, int bLen) {
        return overlaps(a, aLen, b, bLen);
    }

    /**
     * Breaks text into lines no wider than width pixels in font, and at every '\n'. Text without
     * spaces (Chinese) is broken between any two characters.
     */
    public static String[] wrapText(String text, int width, Font font) {
        Vector lines = new Vector();
        int start = 0;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
                continue;
            }
            int w = font.charWidth(c);
            if (lineWidth + w > width && i > start) {
                lines.addElement(text.substring(start, i));
                start = i;
                lineWidth = 0;
            }
            lineWidth += w;
        }
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static String[] wrap(String text, int width, Font font) {
        return wrapText(text, width, font);
    }

    /**
     * Replaces every occurrence of from in s with to.
     */
    public static String replace(String s, String from, String to) {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int end;
        while ((end = s.indexOf(from, start)) != -1) {
            sb.append(s.substring(start, end)).append(to);
            start = end + from.length();
        }
        return sb.append(s.substring(start)).toString();
    }

    /**
     * Mixes the RGB channels of c1 and c2; alpha 0..255 is the weight of c1.
     */
    public static int blend(int c1, int c2, int alpha) {
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int v = (((c1 >> shift) & 0xFF) * alpha + ((c2 >> shift) & 0xFF) * (255 - alpha)) / 255;
            result |= v << shift;
        }
        return result;
    }

    /**
     * Number of decimal digits of n (0 gives 1).
     */
    public static int digitCount(int n) {
        int count = 1;
        while (n >= 10) {
            n /= 10;
            count++;
        }
        return count;
    }

    public static DataInputStream openStream(byte[] b, int off, int len) {
        return new DataInputStream(new ByteArrayInputStream(b, off, len));
    }

    public static DataInputStream toDataInput(byte[] b, int off, int len) {
        return openStream(b, off, len);
    }

    /**
     * Decodes an image like Image.createImage(b, off, len) and turns it grey, keeping alpha.
     */
    public static Image decodeGrayImage(byte[] b, int off, int len) {
        Image image = Image.createImage(b, off, len);
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = new int[w * h];
        image.getRGB(argb, 0, w, 0, 0, w, h);
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            int y = (((c >> 16) & 0xFF) * 77 + ((c >> 8) & 0xFF) * 151 + (c & 0xFF) * 28) >> 8;
            argb[i] = (c & 0xFF000000) | (y << 16) | (y << 8) | y;
        }
        return Image.createRGBImage(argb, w, h, true);
    }
}
