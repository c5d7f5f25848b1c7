/*
 * Robolectric smoke test: a fresh launch shows the menu layer, a strip of 19 size chips and a size
 * label that mentions 3.
 */
package app.selberix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.github.zk_haunt.selberix.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchShowsMenuWithSizeStrip() {
        // setup takes the activity through create, start, resume and visible before the views are
        // checked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_layer).getVisibility());
        assertEquals(19, activity.sizeStrip.getChildCount());
        assertTrue(activity.sizeLabel.getText().toString().contains("3"));
    }
}
