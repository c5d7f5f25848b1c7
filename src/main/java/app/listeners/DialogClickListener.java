/*
 * Runs one dialog action chosen at construction by the stored kind ordinal: solve, restart, or
 * clearing the stats storage.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.selberix.MainActivity;

/** Dialog actions. */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    /** Kind ordinal. */
    public final int which;
    /** Owner. */
    public final MainActivity activity;

    /**
     * Creates listener with activity and kind ordinal.
     * @param activity Owner ref.
     * @param which Kind ordinal.
     */
    public DialogClickListener(MainActivity activity, int which) {
        this.which = which;
        this.activity = activity;
    }

    /** Performs action. */
    @Override
    public final void onClick(DialogInterface dialog, int button) {
        // Dispatch uses the stored kind, not the button index passed by the dialog. Every button
        // that shares this listener triggers the same action.
        switch (which) {
            case 0: activity.solveCube(); return;
            case 1: activity.newGame(); return;
            // Clears every key in the stats preferences. Any kind other than 0 or 1 lands here.
            // apply() commits asynchronously.
            default: ((SharedPreferences) activity.stats.storage).edit().clear().apply(); return;
        }
    }
}
