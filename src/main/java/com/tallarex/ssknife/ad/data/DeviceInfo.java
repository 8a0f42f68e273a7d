/*
 * Gathers the device and host-app values once, on the first getInstance call, and keeps them in a
 * static for the life of the process, so a later change such as a new Wi-Fi network or cell is not
 * seen in the instance fields. Each value that can fail is read in its own try block, so one
 * refused or missing source blanks only that field. The static helpers instead read the network
 * type and the screen and bar sizes fresh on each call from the context or activity they are
 * given.
 */
package com.tallarex.ssknife.ad.data;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;

/**
 * The device and host-app values sent with every ad request. Each value is "" when the platform
 * gives none or refuses it (missing permission), never null.
 */
public class DeviceInfo {
	private static DeviceInfo instance;

	public String mac;
	public String imsi;
	public String imei;
	public String hostPackageName;
	public String hostAppVersion;
	public String osVersion;
	public String screenSize;
	public String model;
	public String brand;
	public String vendor;
	public String density;
	public String osId;
	public String ssid;
	public String stationCode;

	public static synchronized DeviceInfo getInstance(Context context) {
		if (instance == null) {
			// The constructor only reads from the context and keeps no reference to it;
			// synchronized means two threads making the first call build only one instance.
			instance = new DeviceInfo(context.getApplicationContext());
		}
		return instance;
	}

	private DeviceInfo(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Stays null when the service lookup throws; the mac and ssid reads below then throw on it
		// and fall to "", which is why each of them has its own try block.
		WifiInfo wifi = null;
		try {
			wifi = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		} catch (Exception e) {
		}
		try {
			mac = orEmpty(wifi.getMacAddress());
		} catch (Exception e) {
			mac = "";
		}
		try {
			// the platform's "<unknown ssid>" means it gives none
			ssid = WifiManager.UNKNOWN_SSID.equals(wifi.getSSID()) ? "" : orEmpty(wifi.getSSID());
		} catch (Exception e) {
			ssid = "";
		}
		try {
			imsi = orEmpty(tm.getSubscriberId());
		} catch (Exception e) {
			imsi = "";
		}
		try {
			imei = orEmpty(tm.getDeviceId());
		} catch (Exception e) {
			imei = "";
		}
		try {
			// base station: location area code and cell id
			GsmCellLocation cell = (GsmCellLocation) tm.getCellLocation();
			// For example, lac 4100 and cid 23 give "4100_23"; a non-GSM location makes the cast
			// throw and a null location throws on getLac, and either way the field is "".
			stationCode = cell.getLac() + "_" + cell.getCid();
		} catch (Exception e) {
			stationCode = "";
		}
		hostPackageName = context.getPackageName();
		try {
			hostAppVersion = orEmpty(context.getPackageManager().getPackageInfo(hostPackageName, 0).versionName);
		} catch (Exception e) {
			hostAppVersion = "";
		}
		osVersion = orEmpty(Build.VERSION.RELEASE);
		model = orEmpty(Build.MODEL);
		brand = orEmpty(Build.BRAND);
		vendor = orEmpty(Build.MANUFACTURER);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The app's drawing area from resources, for example "1080x1920"; getFullScreenSize can be
		// larger because it counts the bars.
		screenSize = dm.widthPixels + "x" + dm.heightPixels;
		// String.valueOf of the float, so a density of 3 is sent as "3.0".
		density = String.valueOf(dm.density);
		osId = orEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	private static String orEmpty(String value) {
		return value == null ? "" : value;
	}

	/**
	 * "wifi" or "mobile" for the active network, "" when there is none.
	 */
	public static String getNetType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			return "";
		}
		// Every type other than Wi-Fi, ethernet included, is reported as "mobile"; a network that
		// exists but is not connected still gets a type here, unlike
		// DisplayUtil.isNetworkConnected.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	public static int getStatusBarHeight(Activity activity) {
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// 0 when the platform defines no such dimen; otherwise the resource's size, whether or not
		// the bar is on screen.
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}

	public static int getNavigationBarHeight(Activity activity) {
		int id = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}

	/**
	 * Whole screen, bars included, as "width x height".
	 */
	public static String getFullScreenSize(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		// Real metrics count the status and navigation bars, so, for example, a phone with a
		// 130-pixel navigation bar gives "1080x2340" here and "1080x2210" from
		// getVisibleScreenSize.
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	/**
	 * The part of the screen the app can draw in, as "width x height".
	 */
	public static String getVisibleScreenSize(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		// Unlike getRealMetrics above, this leaves out the system bars the app cannot draw under.
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels + "x" + dm.heightPixels;
	}
}
