package app.util;

public final class ArrayUtil {
    private ArrayUtil() {}

    /** Copies src into the start of dst. */
    public static void copyInto(final float[] src, final float[] dst) {
        System.arraycopy(src, 0, dst, 0, src.length);
    }
}
