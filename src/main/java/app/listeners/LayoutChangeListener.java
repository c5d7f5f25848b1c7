/*
 * Reacts to layout passes of the observed view by calling updateCubeLayout on the activity. Mode 0
 * passes true and every other mode passes false. In both cases the call happens only when at least
 * one of the four edges moved.
 */
package app.listeners;

import android.view.View;

import app.selberix.MainActivity;

/// Updates the cube layout whenever the observed view's bounds change.
public final class LayoutChangeListener implements View.OnLayoutChangeListener
{
	public final int mode;
	public final MainActivity activity;

	public LayoutChangeListener(MainActivity activity, int mode)
	{
		this.mode = mode;
		this.activity = activity;
	}

	public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
	{
		switch (mode)
		{
		case 0:
		{
			// For example, bottom going from 1920 to 1800 with the other edges unchanged triggers
			// an update, while a relayout with identical bounds does not.
			if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom)
				activity.updateCubeLayout(true);
			break;
		}

		default:
		{
			if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom)
                activity.updateCubeLayout(false);
			break;
		}
		}

	}
}
