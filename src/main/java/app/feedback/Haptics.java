/*
 * Haptic feedback on the cube view, switched by the haptics setting. echo replays a tick later,
 * for the solved celebration.
 */
package app.feedback;

import android.view.View;

import app.listeners.ViewHideRunnable;

public final class Haptics {
    public final View view;
    public final ViewHideRunnable echo = new ViewHideRunnable(1, this);
    public boolean enabled = true;

    public Haptics(final View view) {
        this.view = view;
    }

    /** Performs the HapticFeedbackConstants code when haptics are on. */
    public void perform(final int feedback) {
        if (enabled) view.performHapticFeedback(feedback);
    }
}
