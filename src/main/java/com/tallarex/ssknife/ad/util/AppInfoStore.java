package com.tallarex.ssknife.ad.util;

import android.content.Context;

/**
 * Per-package values of downloaded apps, one SharedPreferences file per key:
 * "apps_name" holds the app name, "apps_note" the notification id (as text), "apps_active" the
 * app-opened report urls (one a line), each keyed by package name.
 */
public class AppInfoStore {

	/**
	 * Returns "" when nothing is stored for the package.
	 */
	public static String getAppInfo(Context ctx, String key, String pkg) {
		return ctx.getSharedPreferences(key, Context.MODE_PRIVATE).getString(pkg, "");
	}

	public static void setAppInfo(Context ctx, String key, String pkg, String value) {
		ctx.getSharedPreferences(key, Context.MODE_PRIVATE).edit().putString(pkg, value).commit();
	}
}
