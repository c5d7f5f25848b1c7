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
     * @param $1 Content view.
     * @param $2 Y scroll target.
     */
    public ScrollRunnable(View $1, int $2) {
        view = $1;
        scrollY = $2;
    }

    /** Scrolls to target. */
    @Override
    public final void run() {
        // X is always 0 and scrollY is absolute, so horizontal scroll is reset and repeated runs
        // land at the same position.
        view.scrollTo (0, scrollY);
    }
}
