/*
 * Forwards a switch's new checked state to a Function1 callback, then plays haptic feedback. The
 * feedback code depends on the Android version and, on newer versions, on the new state.
 */
package app.listeners;

import android.os.Build;
import android.view.HapticFeedbackConstants;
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
     * @param listener Callback.
     * @param activity Owner.
     */
    public ToggleListener(Function1 listener, MainActivity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    /** Propagates changed value. */
    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        // The boolean is boxed to a Boolean before it reaches invoke. The callback always runs
        // before the haptic call.
        listener.invoke (checked);
        // Below API 34 the code is always CONTEXT_CLICK. On API 34 and later, checking gives
        // TOGGLE_ON and unchecking gives TOGGLE_OFF.
        activity.haptics.perform (
                Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                        ? HapticFeedbackConstants.CONTEXT_CLICK
                        : checked ? HapticFeedbackConstants.TOGGLE_ON : HapticFeedbackConstants.TOGGLE_OFF
        );
    }
}
