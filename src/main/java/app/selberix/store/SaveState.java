/*
 * Bundles one cube snapshot for saveCube. That method writes slot, data, moveCount, solved,
 * elapsedMillis and steps, then orientations, pieces and history. The arrays are stored as the
 * references passed in, not copied, so changing them before a save changes what is written.
 */
package app.selberix.store;

/**
 * Snapshot of a cube in progress, written to disk by {@link CubeStorage#saveCube}.
 */
public final class SaveState {
    public final int slot;
    public final byte[] data;
    public final int[] orientations;
    public final int[] pieces;
    public final int[] history;
    public final int moveCount;
    public final boolean solved;
    public final long elapsedMillis;
    public final int steps;

    public SaveState(final int slot, final byte[] data, final int[] orientations,
                     final int[] pieces, final int[] history,
                     final int moveCount, final boolean solved, final long elapsedMillis, final int steps) {
        this.slot = slot;
        this.data = data;
        this.orientations = orientations;
        this.pieces = pieces;
        this.history = history;
        this.moveCount = moveCount;
        this.solved = solved;
        this.elapsedMillis = elapsedMillis;
        this.steps = steps;
    }
}
