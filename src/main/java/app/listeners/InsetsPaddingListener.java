/*
 * Pads the menu, game, solved and panel layers of the owning activity by the current system bar
 * and display cutout insets whenever the window dispatches insets. On Android 11 (API 30) and
 * later, the bar and cutout insets come from one typed query. Older versions read the legacy
 * system-window inset getters instead.
 */
package app.listeners;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import app.selberix.MainActivity;

/** Pads layers by system bar and display cutout insets. */
public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    /** Owner. */
    public final MainActivity activity;

    /**
     * Creates listener with activity.
     * @param activity Owner ref.
     */
    public InsetsPaddingListener(MainActivity activity) {
        this.activity = activity;
    }

    /** Applies window insets. */
    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        int left;
        int top;
        int right;
        int bottom;

        // On API 30 and later, OR-ing the two type masks yields one Insets holding, per side, the
        // largest of the bar and cutout sizes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets bars = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
            );

            left = bars.left;
            top = bars.top;
            right = bars.right;
            bottom = bars.bottom;
        }
        else {
            // These legacy getters have no cutout type, so on older versions only the
            // system-window values are applied.
            left = insets.getSystemWindowInsetLeft();
            top = insets.getSystemWindowInsetTop();
            right = insets.getSystemWindowInsetRight();
            bottom = insets.getSystemWindowInsetBottom();
        }

        View[] layers = {
                activity.menuLayer,
                activity.gameLayer,
                activity.solvedLayer,
                activity.panelLayer
        };

        // Each of the four layers gets the same padding on all sides, so their content stays clear
        // of the bars.
        for (View layer : layers)
            layer.setPadding (left, top, right, bottom);

        // The insets go back unchanged rather than consumed.
        return insets;
    }
}
