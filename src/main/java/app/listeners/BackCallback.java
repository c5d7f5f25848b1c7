/*
 * Handles the platform back gesture on newer Android by reading the activity through the owning
 * SettingsChangeListener. It then closes the first open layer in a fixed priority order.
 */
package app.listeners;

import android.window.OnBackInvokedCallback;

import app.selberix.MainActivity;

/** Panel and game-return back action. */
public final class BackCallback implements OnBackInvokedCallback {
    /** Owner. */
    public final SettingsChangeListener owner;

    /** Creates callback with owner. */
    public BackCallback(SettingsChangeListener owner) {
        this.owner = owner;
    }

    /**
     * Closes the open panel or solved panel,
     * otherwise shows the menu during an active game.
     */
    @Override
    public final void onBackInvoked() {
        MainActivity activity = owner.activity;

        // An open panel takes priority, then a shown solved panel, then an active game. If none
        // apply, back does nothing.
        if (activity.panelOpen) activity.closePanel();
        else if (activity.solvedShown) activity.hideSolvedPanel (false);
        else if (activity.gameActive) activity.showMenu (true);
    }
}
