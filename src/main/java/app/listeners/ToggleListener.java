/*
 * Forwards a switch's new checked state to a Binder callback, then plays haptic feedback. The
 * feedback code depends on the Android version and, on newer versions, on the new state.
 */
package app.listeners;

import android.os.Build;
import android.widget.CompoundButton;

import app.selberix.MainActivity;
import kotlin.jvm.functions.Function1;

/** Toggle changed listener. */
public final class ToggleListener implements CompoundButton.OnCheckedChangeListener {
    /** Callback. */
    public final Function1 listener;
    /** Owner. */
    public final MainActivity activity;

    /**
     * Creates listener with callback and activity.
     * @param $1 Callback.
     * @param $2 Owner.
     */
    public ToggleListener(Function1 $1, MainActivity $2) {
        listener = $1;
        activity = $2;
    }

    /** Propagates changed value. */
    @Override
    public final void onCheckedChanged(CompoundButton _button, boolean checked) {
        // The boolean is boxed to a Boolean before it reaches convert. The callback always runs
        // before the haptic call.
        listener.invoke (checked);
        // Below API 34 the code is always 6. On API 34 and later, checking gives 21 and unchecking
        // gives 22.
        activity.haptics.perform (
                Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                        ? 6
                        : checked ? 21 : 22
        );
    }
}
