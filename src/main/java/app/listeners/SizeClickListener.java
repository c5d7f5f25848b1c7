/*
 * Switches the activity to a chosen cube size. It saves the current game, stores the new size, and
 * loads that size's saved state. It then re-initialises the solver and refreshes the UI and the
 * render.
 */
package app.listeners;

import android.content.SharedPreferences;
import android.view.HapticFeedbackConstants;
import android.view.View;

import solver.CubeSolver;
import app.selberix.MainActivity;

/** Applies selected cube size. */
public final class SizeClickListener implements View.OnClickListener {
    /** Owner. */
    public final MainActivity activity;
    /** Target size. */
    public final int size;

    /**
     * Creates listener with activity and size.
     * @param activity Owner ref.
     * @param size Target size.
     */
    public SizeClickListener(MainActivity activity, int size) {
        this.activity = activity;
        this.size = size;
    }

    /** Applies selected size. */
    @Override
    public final void onClick(View _view) {
        // Haptic feedback fires before the size check, so tapping the current size still responds.
        activity.haptics.perform(HapticFeedbackConstants.KEYBOARD_TAP);
        // Reselecting the active size returns early, with no save, reload or solver init.
        if (size == activity.sizeN) return;

        activity.saveCurrent();
        activity.sizeN = size;
        ((SharedPreferences) activity.settings.storage).edit().putInt("last_size", size).apply();
        // Loads the saved state for the new size into the controller.
        activity.game.loadState (size, activity.loadSave (size));
        CubeSolver.submitInit (size);
        activity.refreshSizeUi();
        activity.cubeView.requestRender();
    }
}
