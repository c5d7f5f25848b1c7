/*
 * Holds five solve statistics in final fields that the constructor sets once, with no checks or
 * derived values.
 */
package app.selberix.store;

/** Immutable stats record. */
public final class Stats {
    public final int count;
    public final long bestMillis;
    public final long totalMillis;
    public final long lastMillis;
    public final int streak;

    public Stats(final int count, final long bestMillis, final long totalMillis,
                 final long lastMillis, final int streak) {
        this.count = count;
        this.bestMillis = bestMillis;
        this.totalMillis = totalMillis;
        this.lastMillis = lastMillis;
        this.streak = streak;
    }
}
