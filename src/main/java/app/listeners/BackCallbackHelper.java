/*
 * Two static adapters: one registers a back callback on a dispatcher, the other builds
 * package-info flags with no bits set.
 */
package app.listeners;

import android.content.pm.PackageManager;
import android.window.OnBackInvokedDispatcher;

/// Helpers for the back-callback and package-manager APIs.
public abstract class BackCallbackHelper
{
	public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackCallback callback)
	{
		// Default priority ranks the callback below any overlay-priority callback on the same
		// dispatcher.
		final int priority = OnBackInvokedDispatcher.PRIORITY_DEFAULT;
		dispatcher.registerOnBackInvokedCallback(priority, callback);
	}

	public static PackageManager.PackageInfoFlags emptyPackageInfoFlags()
	{
		// Zero requests no optional fields in the returned package info.
		return PackageManager.PackageInfoFlags.of(0);
	}
}
