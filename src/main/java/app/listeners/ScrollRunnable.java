/*
 * Sets a view's vertical scroll position to a fixed target when posted or run.
 */
package app.listeners;

import android.view.View;

/** Scrolls content view. */
public final class ScrollRunnable implements Runnable {
    /** Content view. */
    public final View view;
    /** Y scroll target. */
    public final int scrollY;

    /**
     * Creates runnable with content view and target.
     * @param view Content view.
     * @param scrollY Y scroll target.
     */
    public ScrollRunnable(View view, int scrollY) {
        this.view = view;
        this.scrollY = scrollY;
    }

    /** Scrolls to target. */
    @Override
    public final void run() {
        // X is always 0 and scrollY is absolute, so horizontal scroll is reset and repeated runs
        // land at the same position.
        view.scrollTo (0, scrollY);
    }
}
