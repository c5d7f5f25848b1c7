/*
 * Wraps one storage object chosen by the constructor: a SharedPreferences file for the time and
 * palette getters, or a directory for saveCube. Each method casts storage to the kind it needs, so
 * using the other kind throws ClassCastException. Snapshots are written to a temp file and then
 * renamed into place. The int-array helpers write a length prefix, which readIntArray
 * bounds-checks before allocating.
 */
package app.selberix.store;

import android.content.Context;
import android.content.SharedPreferences;

import app.selberix.MainActivity;

import app.util.IntMath;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * On-device persistence, backed either by a SharedPreferences file (settings or stats) or by a
 * directory holding the cube_N.sav snapshot files.
 */
public final class CubeStorage {
    public final Object storage;

    /** Best time stored for a puzzle size, or -1 when none is recorded. */
    public long getBestTime(final int size) {
        final long hundredths = ((SharedPreferences) storage).getLong("best_" + size, -1);
        // A stored Long.MAX_VALUE is treated like a missing entry; both give -1.
        return hundredths == Long.MAX_VALUE ? -1 : hundredths;
    }

    /** Palette index, clamped to 0..3. */
    public int getPalette() {
        // Keeps the index within the four rows of ThemeData.paletteColors even when the stored
        // value is out of range.
        return IntMath.clampInt(((SharedPreferences) storage).getInt("palette", 0), 0, 3);
    }

    /**
     * Recent times stored for a puzzle size as a comma-separated list; entries that aren't
     * numbers are skipped.
     */
    public List<Long> getRecentTimes(final int size) {
        final String csv = ((SharedPreferences) storage).getString("recent_" + size, null);
        // Returns the shared empty list rather than a new list.
        if (csv == null || csv.length() == 0) return kotlin.collections.CollectionsKt.emptyList();
        final List<Long> out = new ArrayList<>(10);
        // For example, "120,abc,,-5" yields [120, -5]; the bad and empty tokens parse to null and
        // are dropped.
        for (final String tok : csv.split(",")) {
            final Long v = parseLongOrNull(tok);
            if (v != null) out.add(v);
        }
        return out;
    }

    /** Parses a decimal long with an optional sign; null when the text isn't one or overflows. */
    private static Long parseLongOrNull(final String text) {
        final int length = text.length();
        if (length == 0) return null;
        final char first = text.charAt(0);
        final int start;
        final boolean negative;
        final long limit;
        // '+' and '-' both sort below '0', so signs land here and other such characters are
        // rejected. Non-digits above '0' fail Character.digit later.
        if (first < '0') {
            if (length == 1) return null;
            start = 1;
            if (first == '+') {
                negative = false;
                // The lowest accumulated value allowed: -Long.MAX_VALUE for a positive result,
                // Long.MIN_VALUE for a negative one.
                limit = -Long.MAX_VALUE;
            } else if (first == '-') {
                negative = true;
                limit = Long.MIN_VALUE;
            } else {
                return null;
            }
        } else {
            start = 0;
            negative = false;
            limit = -Long.MAX_VALUE;
        }
        // The value is accumulated negatively so Long.MIN_VALUE parses without overflow.
        final long initialLimitBeforeMul = -256204778801521550L; // -Long.MAX_VALUE / 36
        long limitBeforeMul = initialLimitBeforeMul;
        long result = 0L;
        for (int i = start; i < length; i++) {
            final int digit = Character.digit((int) text.charAt(i), 10);
            if (digit < 0) return null;
            // This is a cheap first check against -Long.MAX_VALUE / 36. The first time result
            // passes it, the real bound limit / 10 is computed and kept. Any result below that
            // bound would overflow when multiplied by 10.
            if (result < limitBeforeMul) {
                if (limitBeforeMul != initialLimitBeforeMul) return null;
                limitBeforeMul = limit / 10;
                if (result < limitBeforeMul) return null;
            }
            result *= 10;
            // Rejects a last digit that would pass limit. Unsigned "9223372036854775808" fails
            // here, while the same digits after '-' give Long.MIN_VALUE.
            if (result < limit + digit) return null;
            result -= digit;
        }
        // For example, "12" accumulates 0 → -1 → -12 and returns 12.
        return negative ? result : -result;
    }

    /**
     * Writes the snapshot to cube_SLOT.tmp and renames it to cube_SLOT.sav; the temp file is
     * deleted when anything fails.
     */
    public void saveCube(final SaveState st) {
        final File dir = (File) storage;
        final File tmp = new File(dir, "cube_" + st.size + ".tmp");
        try {
            try (DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(new FileOutputStream(tmp)))) {
                // A fixed header int and version 1 come first; every later field follows in an
                // order a reader must match.
                out.writeInt(0x43334D44);
                out.writeInt(1);
                out.writeInt(st.size);
                // A null colors or array field throws here or in writeIntArray. The catch then
                // deletes the temp file and the save is dropped without error.
                out.writeInt(st.colors.length);
                out.write(st.colors);
                out.writeInt(st.playState);
                out.writeBoolean(st.solved);
                out.writeLong(st.elapsedMillis);
                out.writeInt(st.markerIndex);
                writeIntArray(out, st.scramble);
                writeIntArray(out, st.history);
                writeIntArray(out, st.redo);
            }
            // The rename runs only after try-with-resources has closed and flushed the stream, so
            // every byte is already in the temp file.
            if (!tmp.renameTo(new File(dir, "cube_" + st.size + ".sav")))
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
        } catch (Exception e) {
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
        }
    }

    public static void writeIntArray(final DataOutputStream out, final int[] arr) throws IOException {
        out.writeInt(arr.length);
        for (final int v : arr) out.writeInt(v);
    }

    public static int[] readIntArray(final DataInputStream in) throws IOException {
        final int n = in.readInt();
        // Counts outside 0..1,000,000 throw before allocation, so a corrupt length cannot request
        // a huge array.
        if (n < 0 || n >= 1_000_001) throw new IllegalArgumentException("Failed requirement.");
        final int[] arr = new int[n];
        for (int i = 0; i < n; i++) arr[i] = in.readInt();
        return arr;
    }

    public CubeStorage(final File storage) { this.storage = storage; }

    public CubeStorage(final MainActivity activity, final int type) {
        // type 1 selects the "stats" file; any other value selects "settings".
        this.storage = activity.getSharedPreferences(type == 1 ? "stats" : "settings", Context.MODE_PRIVATE);
    }
}
