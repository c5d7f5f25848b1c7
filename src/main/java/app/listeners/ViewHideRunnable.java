package app.listeners;

import android.view.View;

import app.feedback.Haptics;

/// Mode 0 hides a view; any other mode hands 0 to a `Haptics`.
public final class ViewHideRunnable implements Runnable
{
	public final int kind;
	public final Object payload;

	public ViewHideRunnable(int _kind, Object _payload)
	{
		kind = _kind;
		payload = _payload;
	}

	public final void run()
	{
		switch (kind)
		{
		case 0:
			((View) payload).setVisibility(View.GONE);
			break;

		default:
			((Haptics) payload).perform(0);
			break;
		}
	}
}
