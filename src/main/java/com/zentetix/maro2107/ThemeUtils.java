package com.zentetix.maro2107;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the toolbar theme's colours for the station controls.
 */
class ThemeUtils {

	public static int resolveAttr(Context ctx, int attr) {
		TypedValue value = new TypedValue();
		return ctx.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context themeFor(Context ctx, int themeRes) {
		return new ContextThemeWrapper(ctx, themeRes);
	}

	public static int getControlColor(Context themed) {
		return color(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
	}

	public static int getAccentColor(Context themed, int fallback) {
		return color(themed, android.R.attr.colorAccent, fallback);
	}

	/** The theme's colour attribute (a state list's default colour), else the fallback. */
	private static int color(Context themed, int attr, int fallback) {
		TypedArray values = themed.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, fallback);
		values.recycle();
		return color;
	}
}
