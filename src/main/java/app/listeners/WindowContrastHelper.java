/*
 * Static one-call wrappers that switch off the system's forced contrast scrim for the given
 * window's status or navigation bar.
 */
package app.listeners;

import android.view.Window;

public abstract class WindowContrastHelper
{
	/// Disables the contrast scrim behind the navigation bar.
	public static void disableNavigationBarContrast(Window window)
	{
		window.setNavigationBarContrastEnforced(false);
	}

	/// Disables the contrast scrim behind the status bar.
	public static void disableStatusBarContrast(Window window)
	{
		window.setStatusBarContrastEnforced(false);
	}
}
