package app.listeners;

import android.view.HapticFeedbackConstants;
import android.view.View;

import app.feedback.Haptics;

/// Mode 0 hides a view; any other mode hands LONG_PRESS to a `Haptics`.
public final class ViewHideRunnable implements Runnable
{
	public final int kind;
	public final Object payload;

	public ViewHideRunnable(int kind, Object payload)
	{
		this.kind = kind;
		this.payload = payload;
	}

	public final void run()
	{
		switch (kind)
		{
		case 0:
			((View) payload).setVisibility(View.GONE);
			break;

		default:
			((Haptics) payload).perform(HapticFeedbackConstants.LONG_PRESS);
			break;
		}
	}
}
