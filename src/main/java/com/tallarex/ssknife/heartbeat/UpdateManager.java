/*
 * Checks a remote server for a newer build of the app and offers to download it. checkForUpdate
 * starts UpdateThread, which checks the network, the once-a-day limit, storage and the server
 * reply in turn. sendUpdateRequest builds a query from the version code, channel and a device
 * identifier, and UpdateFetcher reads the HTTPS reply into the static downloadUrl and description.
 * Results come back as messages to the handler, which shows either a toast or a dialog whose
 * confirm button starts UpdateDownloadService. Several steps cast the context to Activity, so it
 * must be one.
 */
package com.tallarex.ssknife.heartbeat;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {

	/**
	 * These are static so that the static UpdateFetcher can fill them from the server reply, and
	 * the dialog and download service can read them later. Each new fetch overwrites them for all
	 * instances.
	 */
	private static String downloadUrl, description;

	private boolean firstInstall;
	private Context context;
	private String updateUrl;
	private String productName;
	private String packageLabel;
	private static String channelName = "";
	private String marketChannel = "";
	private String productLabel = "";
	private String unusedNote = "";
	private String sdkVersion;
	private String model;
	private String manufacturer;
	private int screenHeight;
	private int screenWidth;
	private int versionCode;
	private long lastUpdateTime;
	private static String checkResult = "";
	/**
	 * When true, UpdateThread skips the once-a-day limit and request failures (65539) get a toast.
	 * When false, those failures stay silent.
	 */
	private boolean manualCheck;
	private final int errorWhat = 65540;
	private SharedPreferences prefs;
	private static Toast toast;
	/**
	 * The Handler is created without a Looper argument, so it binds to the thread that constructs
	 * UpdateManager. That thread needs a Looper for messages from UpdateThread to reach the UI.
	 */
	private Handler handler = new Handler() { // 定义一个Handler，用于处理更新检查线程与UI间通讯

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			// Posted by fetchUpdateInfo once the reply has parsed into a download URL and a
			// description.
			case 65537:

				showUpdateDialog();

				break;
			// Posted when the reply has no usable data. The try/catch covers an about-screen
			// button that cannot be updated, so the toast still shows.
			case 65538:

				try {
					TallarexAbout.updateButton.setText(context
							.getString(R.string.update));
				} catch (Exception e) {}
				ToastUtils.showWithDuration(
						context,
						context.getString(R.string.tallarex_current_newest),500);
				break;

			// Posted when the network is down or the request throws. It is shown only for manual
			// checks, so background checks fail quietly.
			case 65539:
				if (!manualCheck) {
					break;
				}
				try {
					TallarexAbout.updateButton.setText(context
							.getString(R.string.update));
				} catch (Exception e) {}
				ToastUtils.showWithDuration(
						context,
						context.getString(R.string.tallarex_update_Err_Knife),500);
				break;

			// Posted when external storage is not mounted, and shown whether or not the check is
			// manual.
			case errorWhat:
				ToastUtils.showWithDuration(
						context,
						context.getString(R.string.tallarex_update_Err_Update),500);
				break;

			default:

				break;
			}

		}

	};

	public UpdateManager(Context context, String packageCode,
			String packageLabel, boolean manualCheck) {
		super();
		this.context = context;
		// The server endpoint can be overridden with the update.server.url system property.
		this.updateUrl = System.getProperty("update.server.url", "https://update.appvendor.example/api_update/index");
		this.manualCheck = manualCheck;
		this.productName = packageCode;
		this.packageLabel = packageLabel;
	}

	/**
	 * A missing key, or any exception such as a null metaData bundle, gives "unknown", so this
	 * never returns null.
	 */
	private static String readMetaData(Context pContext, String pKey) {
		try {
			ApplicationInfo appi = pContext.getPackageManager()
					.getApplicationInfo(pContext.getPackageName(),
							PackageManager.GET_META_DATA);
			Object tag = appi.metaData.get(pKey);
			if (tag != null)
				return tag.toString();
			else
				return "unknown";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "unknown";
	}

	/**
	 * Prefers the value cached in the activity's preferences. Otherwise it reads a key=value line
	 * from channel.txt and takes the part after '=', so "channel = store1" gives "store1", which
	 * is then cached. An empty file or an IOException gives "unknown".
	 */
	private String readChannelFromAssets() {
		try {
			SharedPreferences settings = ((Activity) context)
					.getPreferences(Activity.MODE_PRIVATE);
			String cachedChannel = settings.getString("marketchannel", "");
			if (cachedChannel != null && !cachedChannel.equalsIgnoreCase(""))
				return cachedChannel;

			InputStream channelStream = context.getAssets().open("channel.txt");

			byte[] buffer = new byte[512];// reads at most 512 bytes
			int readbytes = channelStream.read(buffer);
			channelStream.close();
			if (readbytes != -1) {
				String temp = new String(buffer, 0, readbytes).trim().replaceAll(
						"\n", "");
				temp = temp.split("=")[1].trim();
				settings.edit().putString("marketchannel", temp).commit();
				return temp;
			} else {
				return "unknown";
			}
		} catch (IOException e) {
		}

		return "unknown";
	}

	/**
	 * readMetaData never returns null, so the result is the CHANNEL meta-data value or "unknown".
	 */
	public static String getChannel(Context pContext) {
		String channel = readMetaData(pContext, "CHANNEL");
		if (channel != null)
			return channel;
		else
			return "unknown";
	}

	private void showUpdateDialog() {

		// Skips the dialog while a download is in progress, so a second download service is not
		// started.
		if (isDownloadRunning()) {
			DebugLog.log("Update app is downloading");
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.tallarex_update_available);
		// The dialog cannot be dismissed, so the user must pick a button. Both buttons reset the
		// about-screen button label.
		builder.setMessage(description)
				.setCancelable(false)
				.setPositiveButton(
						context.getString(R.string.tallarex_update_strOK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								startDownloadService();

								try {
									TallarexAbout.updateButton.setText(context
											.getString(R.string.update));
								} catch (Exception e) {
								}
							}
						})
				.setNegativeButton(
						context.getString(R.string.tallarex_update_strCancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									TallarexAbout.updateButton.setText(context
											.getString(R.string.update));
								} catch (Exception e) {
								}
							}
						});
		AlertDialog alert;
		try {
			alert = builder.create();
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads the static downloadUrl, so it must run after fetchUpdateInfo has set it.
	 */
	private void startDownloadService() {
		Intent i = new Intent(context, UpdateDownloadService.class);
		Bundle bundle = new Bundle();
		bundle.putString("sProductDisplayName", productName);
		bundle.putString("sWebPage", downloadUrl);
		i.putExtras(bundle);
		context.startService(i);
	}

	/**
	 * Compares the class names of running services with UpdateDownloadService in this class's own
	 * package. This only matches if the service lives in the same package as UpdateManager.
	 */
	private boolean isDownloadRunning() {
		String packageName = this.getClass().getPackage().getName();
		DebugLog.log(packageName);
		ActivityManager myManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningService = myManager
				.getRunningServices(Integer.MAX_VALUE);
		for (int i = 0; i < runningService.size(); i++) {
			String tempName = runningService.get(i).service.getClassName();
			DebugLog.log(tempName);
			if ((packageName + ".UpdateDownloadService").equals(tempName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs on UpdateThread and calls fetchUpdateInfo synchronously. Any exception from the fetch
	 * is turned into message 65539.
	 */
	private boolean sendUpdateRequest() {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		screenHeight = wm.getDefaultDisplay().getHeight();
		screenWidth = wm.getDefaultDisplay().getWidth();
		try {
			PackageInfo pi = ((Activity) context).getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		String deviceId;
		prefs = ((Activity) context).getPreferences(Activity.MODE_PRIVATE);
		productLabel = prefs.getString("productlabel", "");

		manufacturer = android.os.Build.MANUFACTURER.trim();
		manufacturer = manufacturer.replaceAll(" ", "");
		model = android.os.Build.MODEL.trim();
		sdkVersion = android.os.Build.VERSION.SDK;

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = tm.getDeviceId();

		String androidID = "";
		androidID = ""
				+ Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);

		// The telephony device ID is preferred, with the Android ID as the fallback. Because of
		// the "" + concatenation, a null Android ID becomes the text "null".
		String unionID = deviceId;
		if (TextUtils.isEmpty(deviceId)) {
			unionID = androidID;
		}

		// Builds a query such as
		// ?package=com.tallarex.ssknife.heartbeat&version=12&channel=unknown&unionID=abc. The
		// values are appended as they are.
		String uri = updateUrl + "?package="
				+ this.getClass().getPackage().getName() + "&version="
				+ versionCode + "&channel=" + getMarketChannel(context)
				+ "&unionID=" + unionID;

		DebugLog.log("-------------------------------------------------------------------" + uri);
		Log.e("-------------------------------------------------------------------", uri);
		try {
			UpdateFetcher.fetchUpdateInfo(uri, handler);
		} catch (SocketException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(65539);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(65539);
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(65539);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(65539);
		}
		if (checkResult.equals("true")) {
			return true;
		}
		return false;
	}

	/**
	 * With a stored time T, a call at T + 86400001 ms passes and stores the new time. On a first
	 * run the missing key defaults to now, but firstInstall forces the check. The time is stored
	 * before the request, so a failed request still delays the next automatic check by a day.
	 */
	private boolean shouldCheckUpdate() {

		SharedPreferences settings = ((Activity) context)
				.getPreferences(Activity.MODE_PRIVATE);
		lastUpdateTime = settings.getLong("lastUpdateTime",
				System.currentTimeMillis());

		Log.i("1234", lastUpdateTime+"lastupdatetime");
		firstInstall = settings.getBoolean("firstInstall", true);

		// check at most once a day unless this is the first run
		if (firstInstall
				|| (lastUpdateTime + 86400000L < System
						.currentTimeMillis())) {
			lastUpdateTime = System.currentTimeMillis();
			SharedPreferences.Editor editor = ((Activity) context)
					.getPreferences(Activity.MODE_PRIVATE).edit();
			editor.putLong("lastUpdateTime", lastUpdateTime);// set last update
																// time
			editor.putBoolean("firstInstall", false);
			editor.commit();

			return true;
		}

		return false;
	}

	/**
	 * No active network, or any exception, gives false.
	 */
	private boolean isNetworkAvailable() {

		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null)
				return ni.isAvailable();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}

	private boolean isSdcardMounted() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Caches the CHANNEL meta-data value in a separate multi-process preferences file. "unknown"
	 * is cached as well, so later calls return it without reading the manifest again.
	 */
	public String getMarketChannel(Context context) {
		try {
			String sharedPrefsID = "MarketChannel";
			int prefsMode = Context.MODE_MULTI_PROCESS;

			SharedPreferences settings = context.getSharedPreferences(
					sharedPrefsID, prefsMode);
			String cachedChannel = settings.getString("MarketChannel", "");
			if (cachedChannel != null && !cachedChannel.equalsIgnoreCase(""))
				return cachedChannel;

			String channelVal = getChannel(context);
			settings.edit().putString("MarketChannel", channelVal).commit();
			return channelVal;
		} catch (Exception e) {
			e.printStackTrace();
			return "unknown";
		}
	}

	/**
	 * The network check runs before shouldCheckUpdate, so an offline attempt does not use up the
	 * day's automatic check.
	 */
	class UpdateThread extends Thread {
		public void run() {

			DebugLog.log("Appvendor.update run");
			if (updateUrl == null && updateUrl.equalsIgnoreCase("")) {
				DebugLog.log("error url for update");
				handler.sendEmptyMessage(65538);
				return;
			}

			// The asset channel is kept in a field, while the request query uses getMarketChannel
			// instead.
			marketChannel = readChannelFromAssets();
			if (!isNetworkAvailable()) {
				DebugLog.log("No internet for update");
				handler.sendEmptyMessage(65539);
				return;
			}
			if (!manualCheck && !shouldCheckUpdate()) {
				return;
			}

			if (!isSdcardMounted()) {
				DebugLog.log("Has no sdcard for update");
				handler.sendEmptyMessage(errorWhat);
				return;
			}
			if (!sendUpdateRequest()) {
				return;
			}
		}

	}

	/**
	 * Returns at once. The outcome arrives later as a handler message.
	 */
	public void checkForUpdate() {
		UpdateThread updateThread = new UpdateThread();
		updateThread.start();
	}

	static class DebugLog {
		public static void log(String msg) {
			Log.v("1234", msg);
		}

	}

	public static class UpdateFetcher {
		/**
		 * Fetches the update information from the server and reports the
		 * result to the given handler.
		 */
		static public void fetchUpdateInfo(String uri, Handler handler)
				throws IOException, KeyManagementException, KeyStoreException,
				NoSuchAlgorithmException, CertificateException {
			InputStream in = null;

			URL url = new URL(uri);
			// The cast requires an https URI. Any exception from it or from the connection
			// propagates to sendUpdateRequest.
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			System.setProperty("sun.net.client.defaultConnectTimeout", "3000");
			System.setProperty("sun.net.client.defaultReadTimeout", "3000");
			connection.connect();
			in = connection.getInputStream();
			String s = "";
			String line;
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						in));
				// Lines are joined without separators, which is harmless for a JSON body.
				while ((line = reader.readLine()) != null) {
					s += line;
				}
				Log.i("1234", s);
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}

			try {
				// Expects {"data":{"download_url":...,"des":...}}. A missing object or field
				// raises JSONException, which is reported as 65538.
				JSONObject data = new JSONObject(s);
				JSONObject dataEntity = data.getJSONObject("data");
				downloadUrl = dataEntity.getString("download_url");
				description = dataEntity.getString("des");
				handler.sendEmptyMessage(65537);
				return;
			} catch (JSONException e) {
				e.printStackTrace();
				// no update data in the response: report the current version as newest
				handler.sendEmptyMessage(65538);
				return;
			}

		}
	}
}
