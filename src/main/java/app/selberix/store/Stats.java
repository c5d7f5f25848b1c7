/*
 * Holds five solve statistics in final fields that the constructor sets once, with no checks or
 * derived values.
 */
package app.selberix.store;

/** Immutable stats record. */
public final class Stats {
    public final int count;
    public final long bestMillis;
    public final long averageMillis;
    public final long averageOf5Millis;
    public final int fewestMoves;

    public Stats(final int count, final long bestMillis, final long averageMillis,
                 final long averageOf5Millis, final int fewestMoves) {
        this.count = count;
        this.bestMillis = bestMillis;
        this.averageMillis = averageMillis;
        this.averageOf5Millis = averageOf5Millis;
        this.fewestMoves = fewestMoves;
    }
}
