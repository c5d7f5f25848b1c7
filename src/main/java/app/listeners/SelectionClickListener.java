/*
 * Marks one option as selected and reports its index to a Binder callback, in one of two modes set
 * by the constructor used. Kind 0 marks selection across a stored list of row buttons. Kind 1
 * marks it among the children of a container. Both modes play the same haptic and pass the same
 * stored index.
 */
package app.listeners;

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
     * @param $1 Owner ref.
     * @param $2 Row buttons.
     * @param $3 Active container.
     * @param $4 Selection callback.
     * @param $5 Target index.
     */
    @SuppressWarnings("unchecked")
    public SelectionClickListener (
            MainActivity $1,
            ArrayList $2,
            LinearLayout $3,
            Function1 $4,
            int $5
    ) {
        // Kind 0 pairs with the list form, in which container is the row button to mark as
        // selected.
        kind = 0;
        activity = $1;
        target = $2;
        container = $3;
        callback = $4;
        index = $5;
    }

    /**
     * Creates listener with activity, container, target view, callback, index.
     * @param $1 Owner ref.
     * @param $2 Active container.
     * @param $3 Target view.
     * @param $4 Selection callback.
     * @param $5 Target index.
     */
    public SelectionClickListener (
            MainActivity $1,
            LinearLayout $2,
            TextView $3,
            Function1 $4,
            int $5
    ) {
        // Kind 1 pairs with the view form, in which target is the child of container to mark.
        kind = 1;
        activity = $1;
        container = $2;
        target = $3;
        callback = $4;
        index = $5;
    }

    /**
     * Selects clicked option.
     * @param $ Clicked view.
     */
    @Override
    public final void onClick(View $) {
        // Selection depends on the stored references, not on the clicked view passed in.
        switch (kind) {
            case 0: {
                ArrayList<?> buttons = (ArrayList<?>) target;

                activity.haptics.perform (3);
                // Each list entry must be a View, or the cast throws. An entry is selected only if
                // it is the same object as container, and every other entry is deselected.
                for (Object button : buttons) {
                    View $v = (View) button;
                    $v.setSelected($v == container);
                }
                callback.invoke (index);
                return;
            }
            default: {
                TextView $v = (TextView) target;
                activity.haptics.perform (3);
                // Walks every direct child of container and selects only the one identical to
                // target. With no matching child, all are deselected.
                for (int i = 0; i < container.getChildCount(); i++) {
                    View view = container.getChildAt(i);
                    view.setSelected(view == $v);
                }
                // The index is boxed to an Integer for convert, as in kind 0.
                callback.invoke (index);
            }
        }
    }
}
