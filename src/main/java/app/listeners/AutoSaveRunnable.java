/*
 * Saves a snapshot of the current game when the controller is idle, and otherwise reposts itself
 * every 500 ms until it is. The snapshot goes into the activity's in-memory map, and a
 * SaveRunnable on the executor handles it.
 */
package app.listeners;

import app.cube.CubeController;
import app.selberix.MainActivity;
import app.selberix.store.SaveState;

/** Game state saver. */
public final class AutoSaveRunnable implements Runnable {
    /** Owner. */
    public final MainActivity activity;

    /**
     * Creates runnable with activity.
     * @param activity Owner ref.
     */
    public AutoSaveRunnable(MainActivity activity) {
        this.activity = activity;
    }

    /** Snapshots and saves the game state, or retries soon. */
    @Override
    public final void run() {
        CubeController game = activity.game;
        SaveState snapshot = null;

        // Snapshot only when no blocking state is set.
        synchronized (game.lock) {
            // The flags are read and the snapshot taken under one lock, so no move can start
            // between check and save. Animating, busy, or mode 2 skips the snapshot.
            if (!game.moving && !game.queueActive && game.mode != 2) snapshot = game.toSaveState();
        }

        if (snapshot == null) {
            // Reposts this same instance, so retries repeat until the game is idle.
            activity.handler.postDelayed (this, 500L);
            return;
        }

        // The in-memory map is updated, keyed by size, before the background save is queued.
        activity.savedGames.put (snapshot.size, snapshot);
        activity.executor.execute (new SaveRunnable (activity, snapshot, 1));
    }
}
