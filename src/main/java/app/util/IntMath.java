/*
 * Clamping helpers and the timer's time formats: mm:ss.hh for elapsed times and whole seconds
 * for the inspection countdown.
 */
package app.util;

public final class IntMath {
    private IntMath() {}

    public static int clamp(final int value, final int min, final int max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float clamp(final float value, final float min, final float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int clampInt(final int value, final int min, final int max) {
        return clamp(value, min, max);
    }

    public static float clampFloat(final float value, final float min, final float max) {
        return clamp(value, min, max);
    }

    /** Elapsed time as m:ss.hh, e.g. 83456 ms gives "1:23.45". */
    public static String formatTime(final long millis) {
        final char[] buffer = new char[16];
        return new String(buffer, 0, formatMillis(millis, buffer));
    }

    /** Writes a whole-second countdown and returns the count of chars written. */
    public static int formatSeconds(final int seconds, final char[] out) {
        final String text = Integer.toString(Math.max(seconds, 0));
        text.getChars(0, text.length(), out, 0);
        return text.length();
    }

    /** Writes m:ss.hh (minutes unpadded) into out and returns the count of chars written. */
    public static int formatMillis(final long millis, final char[] out) {
        final long hundredths = Math.max(millis, 0L) / 10;
        final long minutes = hundredths / 6000;
        final int seconds = (int) (hundredths / 100 % 60);
        final int fraction = (int) (hundredths % 100);
        final String head = Long.toString(minutes);
        head.getChars(0, head.length(), out, 0);
        int i = head.length();
        out[i++] = ':';
        out[i++] = (char) ('0' + seconds / 10);
        out[i++] = (char) ('0' + seconds % 10);
        out[i++] = '.';
        out[i++] = (char) ('0' + fraction / 10);
        out[i++] = (char) ('0' + fraction % 10);
        return i;
    }
}
