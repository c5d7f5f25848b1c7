/*
 * Each mode maps to one preference key: modes 1, 2, 3 and the default write booleans under sound,
 * haptics, show_timer and inspection, and modes 5, 6, 7, 9 and 10 write ints under palette, tiles,
 * body, background_v2 and speed. A writing branch edits the activity's settings store, calls
 * applyTheme and returns kotlin.Unit.INSTANCE. Modes 4 and 8 write nothing and return a preview object instead.
 * Settings are fetched from the activity on every call, so a store attached after construction is
 * still used.
 */
package app.listeners;

import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

import app.selberix.MainActivity;
import app.selberix.store.CubeStorage;
import app.selberix.store.ThemeData;
import ui.AnimatedTile;
import app.util.IntMath;

/// Persists a changed setting and reapplies the settings; modes 4 and 8
/// build the palette and background previews instead.
public final class SettingsChangeListener implements kotlin.jvm.functions.Function1
{
	/**
	 * Also fixes how invoke() unboxes its argument: boolean for modes 1, 2, 3 and the default, int
	 * otherwise; a value of the other type fails with ClassCastException, and null fails with
	 * NullPointerException.
	 */
	public final int mode;
	public final MainActivity activity;

	public SettingsChangeListener(MainActivity activity, int mode)
	{
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final Object invoke(Object value)
	{
		CubeStorage settings;
		boolean flag;
		int intValue;
		Object result;
		switch(mode)
		{
			case 1:
				flag = (boolean)value;
				settings = activity.settings;
				if (settings != null) {
					((SharedPreferences) settings.storage).edit().putBoolean("sound", flag).apply();
					// apply() updates the in-memory preferences at once and writes to disk later,
					// so applyTheme already sees the new value; every writing branch keeps this
					// order.
					activity.applyTheme();
					result = kotlin.Unit.INSTANCE;
					break;
				} else {
					kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("settings");
					throw null;
				}
			case 2:
				flag = (boolean)value;
				settings = activity.settings;
				if (settings != null) {
					((SharedPreferences) settings.storage).edit().putBoolean("haptics", flag).apply();
					activity.applyTheme();
					result = kotlin.Unit.INSTANCE;
					break;
				} else {
					kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("settings");
					throw null;
				}
			case 3:
				flag = (boolean)value;
				settings = activity.settings;
				if (settings != null) {
					((SharedPreferences) settings.storage).edit().putBoolean("show_timer", flag).apply();
					activity.applyTheme();
					result = kotlin.Unit.INSTANCE;
					break;
				} else {
					kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("settings");
					throw null;
				}
			case 4:
				intValue = (int)value;
				settings = activity.settings;
				if (settings != null) {
					// The stored body index is clamped to 0..2 before it indexes themeColors: a
					// stored 5 becomes 2, and a missing key gives 0.
					int body = IntMath.clamp(((SharedPreferences) settings.storage).getInt("body", 0), 0, 2);
					// The tile pairs palette entry intValue with the currently chosen body colors,
					// so the previews follow the body setting.
					result = new AnimatedTile(activity, ThemeData.paletteColors[intValue], ThemeData.themeColors[body]);
					break;
				} else {
					kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("settings");
					throw null;
				}
			case 5:
				intValue = (int)value;
				settings = activity.settings;
				if (settings != null) {
					((SharedPreferences) settings.storage).edit().putInt("palette", intValue).apply();
					activity.applyTheme();
					result = kotlin.Unit.INSTANCE;
					break;
				} else {
					kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("settings");
					throw null;
				}
			case 6:
				intValue = (int)value;
				settings = activity.settings;
				if (settings != null) {
					((SharedPreferences) settings.storage).edit().putInt("tiles", intValue).apply();
					activity.applyTheme();
					result = kotlin.Unit.INSTANCE;
					break;
				} else {
					kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("settings");
					throw null;
				}
			case 7:
				intValue = (int)value;
				settings = activity.settings;
				if (settings != null) {
					((SharedPreferences) settings.storage).edit().putInt("body", intValue).apply();
					activity.applyTheme();
					result = kotlin.Unit.INSTANCE;
					break;
				} else {
					kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("settings");
					throw null;
				}
			case 8:
				intValue = (int)value;
				final int[] colors = ThemeData.backgroundColors[intValue];
				final View preview = new View(activity);
				// The stroke color depends only on whether themeMode is 3.
				int contrast = activity.themeMode == 3 ? 637534208 : 872415231;
				// OR-ing with 0xFF000000 forces full alpha, so a stored 0x123456 draws as an
				// opaque 0xFF123456.
				GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
			       colors[0] | 0xFF000000,
			       colors[1] | 0xFF000000
			    });
				drawable.setCornerRadius(6 * activity.density);
				// Stroke width is the density truncated to whole pixels but never below 1: density
				// 0.75 gives 1, and 2.625 gives 2.
				drawable.setStroke((int)activity.density >= 1 ? (int)activity.density : 1, contrast);
				preview.setBackground(drawable);
				// 38 density-independent units converted to pixels and truncated, so density 3
				// gives 114.
				int height = (int)(38 * activity.density);
				preview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
				result = preview;
				break;
			case 9:
				intValue = (int)value;
				settings = activity.settings;
				// The new key is written and the old background key removed in the same editor, so
				// a single apply() carries both changes.
				if (settings != null) {
                    ((SharedPreferences) settings.storage).edit().putInt("background_v2", intValue).remove("background").apply();
					activity.applyTheme();
					result = kotlin.Unit.INSTANCE;
					break;
				} else {
					kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("settings");
					throw null;
				}
			case 10:
				intValue = (int)value;
				settings = activity.settings;
				if (settings != null) {
					((SharedPreferences) settings.storage).edit().putInt("speed", intValue).apply();
					activity.applyTheme();
					result = kotlin.Unit.INSTANCE;
					break;
				} else {
					kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("settings");
					throw null;
				}
			// Every mode without its own case, including 0, lands here and stores inspection.
			default:
				flag = (boolean)value;
				settings = activity.settings;
				if (settings != null) {
					((SharedPreferences) settings.storage).edit().putBoolean("inspection", flag).apply();
					activity.applyTheme();
					result = kotlin.Unit.INSTANCE;
					break;
				} else {
					kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("settings");
					throw null;
				}
		}

		return result;
	}
}
