/*
 * Bundles one cube snapshot for saveCube. That method writes size, colors, playState, solved,
 * elapsedMillis and markerIndex, then scramble, history and redo. The arrays are stored as the
 * references passed in, not copied, so changing them before a save changes what is written.
 */
package app.selberix.store;

/**
 * Snapshot of a cube in progress, written to disk by {@link CubeStorage#saveCube}.
 */
public final class SaveState {
    public final int size;
    public final byte[] colors;
    public final int[] scramble;
    public final int[] history;
    public final int[] redo;
    public final int playState;
    public final boolean solved;
    public final long elapsedMillis;
    public final int markerIndex;

    public SaveState(final int size, final byte[] colors, final int[] scramble,
                     final int[] history, final int[] redo,
                     final int playState, final boolean solved, final long elapsedMillis, final int markerIndex) {
        this.size = size;
        this.colors = colors;
        this.scramble = scramble;
        this.history = history;
        this.redo = redo;
        this.playState = playState;
        this.solved = solved;
        this.elapsedMillis = elapsedMillis;
        this.markerIndex = markerIndex;
    }
}
