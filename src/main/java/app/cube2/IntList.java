/*
 * Growable int buffer: items holds data and size counts the leading entries in use, so entries
 * past size are stale.
 */
package app.cube2;

import java.util.Arrays;

public final class IntList {
    public int size;
    public int[] items;

    public IntList(int initialCapacity) {
        // The minimum of 4 keeps doubling from ever starting at zero.
        items = new int[initialCapacity < 4 ? 4 : initialCapacity];
    }

    /** Appends value, doubling capacity when full. */
    public final void add(int value) {
        if (size == items.length) items = Arrays.copyOf(items, size * 2);
        items[size++] = value;
    }

    public final boolean isEmpty() {
        return size == 0;
    }

    /** Copies values into the buffer, replacing it when too small. */
    public final void assign(int[] values) {
        // A large enough buffer is reused, and its tail past size keeps old values.
        if (items.length < values.length) items = new int[values.length];
        System.arraycopy(values, 0, items, 0, values.length);
        size = values.length;
    }
}
