/*
 * Marks one option as selected and reports its index to a Function1, in one of two modes set
 * by the constructor used. Kind 0 marks selection across a stored list of row buttons. Kind 1
 * marks it among the children of a container. Both modes play the same haptic and pass the same
 * stored index.
 */
package app.listeners;

import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.selberix.MainActivity;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;

/** Selection callback. */
public final class SelectionClickListener implements View.OnClickListener {
    /** Kind ordinal. */
    public final int kind;
    /** Owner. */
    public final MainActivity activity;
    /** Active container. */
    public final LinearLayout container;
    /** Selection callback. */
    public final Function1 callback;
    /** Target index. */
    public final int index;

    /** Row buttons or target view. */
    public final Object target;

    /**
     * Creates listener with activity, buttons, container, callback, and index.
     * @param activity Owner ref.
     * @param buttons Row buttons.
     * @param container Active container.
     * @param callback Selection callback.
     * @param index Target index.
     */
    @SuppressWarnings("unchecked")
    public SelectionClickListener (
            MainActivity activity,
            ArrayList buttons,
            LinearLayout container,
            Function1 callback,
            int index
    ) {
        // Kind 0 pairs with the list form, in which container is the row button to mark as
        // selected.
        kind = 0;
        this.activity = activity;
        target = buttons;
        this.container = container;
        this.callback = callback;
        this.index = index;
    }

    /**
     * Creates listener with activity, container, target view, callback, index.
     * @param activity Owner ref.
     * @param container Active container.
     * @param target Target view.
     * @param callback Selection callback.
     * @param index Target index.
     */
    public SelectionClickListener (
            MainActivity activity,
            LinearLayout container,
            TextView target,
            Function1 callback,
            int index
    ) {
        // Kind 1 pairs with the view form, in which target is the child of container to mark.
        kind = 1;
        this.activity = activity;
        this.container = container;
        this.target = target;
        this.callback = callback;
        this.index = index;
    }

    /**
     * Selects clicked option.
     * @param view Clicked view.
     */
    @Override
    public final void onClick(View view) {
        // Selection depends on the stored references, not on the clicked view passed in.
        switch (kind) {
            case 0: {
                ArrayList<?> buttons = (ArrayList<?>) target;

                activity.haptics.perform (HapticFeedbackConstants.KEYBOARD_TAP);
                // Each list entry must be a View, or the cast throws. An entry is selected only if
                // it is the same object as container, and every other entry is deselected.
                for (Object button : buttons) {
                    View row = (View) button;
                    row.setSelected(row == container);
                }
                callback.invoke (index);
                return;
            }
            default: {
                TextView selected = (TextView) target;
                activity.haptics.perform (HapticFeedbackConstants.KEYBOARD_TAP);
                // Walks every direct child of container and selects only the one identical to
                // target. With no matching child, all are deselected.
                for (int i = 0; i < container.getChildCount(); i++) {
                    View child = container.getChildAt(i);
                    child.setSelected(child == selected);
                }
                // The index is boxed to an Integer for invoke, as in kind 0.
                callback.invoke (index);
            }
        }
    }
}
