package com.tallarex.ssknife.ad.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import java.security.MessageDigest;

public class DisplayUtil {
	/** The click-id macro that the ad server puts in tracking urls. */
	public static final String CLICK_ID_MACRO = "__CLICK_ID__";

	/**
	 * Nothing to keep: every value below is read from the context or activity each call is given.
	 */
	public static void init(Context context) {
	}

	/** MD5 (hex) of the given device values, "" if it cannot be made. */
	public static String hashDeviceId(String value) {
		String deviceId = "";
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			deviceId = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deviceId;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Physical screen height in pixels, status and navigation bars included. */
	public static float getScreenHeight(Activity activity) {
		return realMetrics(activity).heightPixels;
	}

	/** Physical screen width in pixels. */
	public static float getScreenWidth(Activity activity) {
		return realMetrics(activity).widthPixels;
	}

	/** Width in pixels of the area the app draws in. */
	public static int getDisplayWidth(Activity activity) {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}

	/** Height in pixels of the area the app draws in. */
	public static int getDisplayHeight(Activity activity) {
		return activity.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Puts the click id the server returned in place of the __CLICK_ID__ macro, e.g.
	 * "t?c=__CLICK_ID__" with "42" gives "t?c=42".
	 */
	public static String replaceClickId(String url, String clickId) {
		return url.replace(CLICK_ID_MACRO, clickId);
	}

	private static DisplayMetrics realMetrics(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		return dm;
	}
}
