/*
 * Gives the app's label: a label resource id above 0 is read as a string, otherwise the label is
 * loaded through the package manager.
 */
package com.zentetix.maro2107;

import android.content.Context;

/**
 * The application's name, for the share text.
 */
class AppInfo {

	public static int getAppNameResId(Context ctx) {
		return ctx.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context ctx, int resId) {
		return resId > 0 ? ctx.getString(resId)
				: ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
	}
}
