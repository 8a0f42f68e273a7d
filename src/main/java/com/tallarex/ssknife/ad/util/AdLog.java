package com.tallarex.ssknife.ad.util;

import android.util.Log;

/**
 * Log lines of the ad SDK, all under one tag.
 */
public class AdLog {
	private static final String TAG = "AdSdk";

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}

	public static void info(String msg) {
		Log.i(TAG, msg);
	}

	public static void log(String msg) {
		Log.v(TAG, msg);
	}
}
