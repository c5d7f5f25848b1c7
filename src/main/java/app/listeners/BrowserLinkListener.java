/*
 * Opens a fixed URL in an external activity through an ACTION_VIEW intent with the browsable
 * category. If no activity can handle the intent, it shows a short toast instead.
 */
package app.listeners;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import app.selberix.MainActivity;

import io.github.zk_haunt.selberix.R;

/** Browser link opener. */
public final class BrowserLinkListener implements View.OnClickListener {
    /** Owner. */
    public final MainActivity activity;
    /** Target URL. */
    public final String url;

    /**
     * Creates listener with activity and URL.
     * @param activity Owner ref.
     * @param url Target URL.
     */
    public BrowserLinkListener(MainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    /** Opens link via browser intent. */
    @Override
    public final void onClick(View view) {
        // Uri.parse does not validate, so a malformed url only fails later, when an activity is
        // resolved.
        Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse (url));

        // With CATEGORY_BROWSABLE, only activities that declare the browsable category are
        // matched.
        intent.addCategory (Intent.CATEGORY_BROWSABLE);

        try {
            activity.startActivity (intent);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText (
                    activity,
                    R.string.about_no_browser,
                    Toast.LENGTH_SHORT
            ).show();
        }
    }
}
