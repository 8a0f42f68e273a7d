/*
 * Requests an ad configuration from a remote ad server as a JSON array, turns each entry into an
 * AdItem, and drives display, clicks and APK installs through a message-driven Handler. Network
 * work runs on worker threads started from handleMessage, and they post their results back as
 * messages that run on this Handler's thread. Message 1 checks connectivity and leads to 2, which
 * fetches and parses ads and then posts 3 with the list, or 5 on failure; 3 hands the list to an
 * AdDisplayTask. Messages 8 and 9 split the same work: 8 stores the raw config in the shared
 * AppStore and 9 parses it later.
 */
package com.tallarex.ssknife.ad.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.ViewGroup;

import com.tallarex.ssknife.AppStore;
import com.tallarex.ssknife.ad.listener.AdEventListener;
import com.tallarex.ssknife.ad.data.AdItem;
import com.tallarex.ssknife.ad.data.DeviceInfo;
import com.tallarex.ssknife.ad.util.AdLog;
import com.tallarex.ssknife.ad.util.DisplayUtil;
import com.tallarex.ssknife.ad.util.HttpUtil;
import com.tallarex.ssknife.ad.util.UtFileProvider;
import com.tallarex.ssknife.heartbeat.MyApplicatioin;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The no-argument Handler constructor is used, so messages, including those sent from worker
 * threads, are handled on the Looper of the thread that builds this object.
 */
public class AdLoader extends Handler {

	/**
	 * Stays null when the three-argument constructor is used, and message 3 then passes null to
	 * AdDisplayTask.
	 */
	ViewGroup adContainer = null;
	AdEventListener adListener;
	/**
	 * Set only by message 3; messages 4, 6, 7 and 5 check it for null because they may arrive
	 * before any ads were shown.
	 */
	AdDisplayTask adTask;

	/**
	 * Neither flag is changed anywhere in this class, so AdDisplayTask always receives false for
	 * both.
	 */
	Boolean showDialog = false;
	Boolean closeOnClick = false;
	/**
	 * Recorded from message 4's bundle key "pkg" after the install screen is launched.
	 */
	String apkPackageName;
	volatile Boolean running = true;
	AppStore appStore;

	Activity activity;
	String adType;
	String posId;

	public AdLoader(Activity activity, ViewGroup container, String adType,String posId, AdEventListener listener) {
		appStore = MyApplicatioin.getKnifeInstance();
		this.activity = activity;
		this.adContainer = container;
		this.adListener = listener;
		this.adType=adType;
		this.posId=posId;

		DisplayUtil.init(activity.getApplicationContext());

	}
	/**
	 * Leaves adContainer and adListener null, so messages 4 and 5, which call adListener directly,
	 * need the five-argument constructor.
	 */
	public AdLoader(Activity activity, String adType,String posId) {
		appStore = MyApplicatioin.getKnifeInstance();
		this.activity = activity;
		this.adType=adType;
		this.posId=posId;

		DisplayUtil.init(activity.getApplicationContext());

	}
	private void installApk(Activity activity, String filePath) {
		startInstall(activity, filePath);
	}

	/**
	 * Above API level M, a content URI from the file provider is used and read permission is
	 * granted to the installer; on M and below, a plain file URI is passed. FLAG_ACTIVITY_NEW_TASK
	 * lets the intent start even when the context is not an activity. The package installer is
	 * opened as a normal screen for the user to confirm.
	 */
	private void startInstall(Context context, String fileNamePath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = null;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			uri = UtFileProvider.getUriForFile(context, "ut.heartbeat.application.fileprovider", new File(fileNamePath));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			uri = Uri.fromFile(new File(fileNamePath));
		}
		intent.setDataAndType(uri,
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * Blocking network call: it must run off the Handler's thread, which is why messages 2 and 8
	 * call it from new threads. Returns the raw JSON text or null.
	 */
	public String fetchAdConfig(Context context,String adType,String posId) {
		DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
		String macUpper = deviceInfo.mac.replaceAll(":", "").toUpperCase();
		DisplayUtil.hashDeviceId(deviceInfo.imsi + deviceInfo.imei + macUpper);

		String AdConfig_STR = mediaConfig(adType, posId, deviceInfo);
	    AdLog.log("ttt LOAD_AD_CONFIG");

		return AdConfig_STR;
	}

	private String mediaConfig(String adType, String posId,DeviceInfo deviceInfo) {

		// The system property "ad.server.url" overrides the default endpoint, and the query string
		// below is appended to whichever is used.
		String mediaUrl = System.getProperty("ad.server.url", "https://media.adnetwork.example/api/getMedia");
		String AdConfig_STR = null;
		String requestUrl = null;

		String imsi = deviceInfo.imsi;
		// Falls back to "00000" when the IMSI is null or empty. Every branch below keeps the first
		// five characters, so an IMSI of "460021234567890" gives "46002" whichever branch matches.
		String operatorCode = "00000";
		if (imsi != null && !"".equals(imsi)) {
			if (imsi.startsWith("46000")
					|| imsi.startsWith("46002")
					|| imsi.startsWith("46007")) {
				operatorCode = imsi.substring(0, 5);
			} else if (imsi.startsWith("46001") || imsi.startsWith("46006")) {
				operatorCode = imsi.substring(0, 5);
			} else if (imsi.startsWith("46003") || imsi.startsWith("46005")) {
				operatorCode = imsi.substring(0, 5);
			} else {
				operatorCode = imsi.substring(0, 5);
			}
		}

		try {
			// Values are concatenated without URL encoding, so a value containing '&' or a space
			// reaches the server unescaped.
			requestUrl = mediaUrl;
			requestUrl += "?hostPackageName=" + deviceInfo.hostPackageName;
			requestUrl += "&hostAppVersion=" + deviceInfo.hostAppVersion;
			requestUrl += "&os_version=" + (deviceInfo.osVersion);
			requestUrl += "&adType=" + adType;
			requestUrl += "&posId=" + posId;
			requestUrl += "&adSize=" + deviceInfo.screenSize;
			requestUrl += "&os=android";
			requestUrl += "&osLang=" + Locale.getDefault().getLanguage();
			requestUrl += "&country=" + Locale.getDefault().getCountry();
			requestUrl += "&screenSize=" + deviceInfo.screenSize;
			requestUrl += "&operatorCode=" + operatorCode;
			requestUrl += "&netType=" + DeviceInfo.getNetType(activity);
			requestUrl += "&mac=" + deviceInfo.mac;
			requestUrl += "&sdkVersion=" + "00000001";
			requestUrl += "&imei=" + deviceInfo.imei;
			requestUrl += "&imsi=" + deviceInfo.imsi;
			requestUrl += "&model=" + deviceInfo.model;
			requestUrl += "&brand=" + deviceInfo.brand;
			requestUrl += "&vendor=" + deviceInfo.vendor;
			requestUrl += "&density=" + deviceInfo.density;
			requestUrl += "&screen_size=" + deviceInfo.screenSize;
			requestUrl += "&osId=" + deviceInfo.osId;
			requestUrl += "&hostId=tallarex_heartbeat"    ;
			requestUrl += "&ssid=" + deviceInfo.ssid;
			requestUrl += "&stationCode=" + deviceInfo.stationCode;
			requestUrl += "&longitude=" + "0";
			requestUrl += "&latitude=" + "0";
			AdLog.log(requestUrl);
			URL url = new URL(requestUrl);
			HttpURLConnection conn = (HttpURLConnection) url
					.openConnection();
			conn.setRequestMethod("GET");
			// Connect and read are limited to 30 seconds each; a timeout throws, is caught by the
			// outer catch, and the method returns null.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.connect();
			// Any status other than 200 leaves AdConfig_STR null.
			if (conn.getResponseCode() == 200) {
				InputStream instream = conn.getInputStream();
				String response = HttpUtil.readStream(instream);
				AdLog.log("get config_STR:"+response);
				try {
					JSONArray jsonArray = new JSONArray(response);
					// An empty array "[]" skips the check and is returned unchanged, which loadAds
					// and parseAds turn into an empty list.
					if (jsonArray != null && jsonArray.length() > 0) {
						String firstConfig = jsonArray.get(0).toString();

						// the first entry must carry a cpId, otherwise the whole response is rejected
						JSONObject json = new JSONObject(firstConfig);
						json.getString("cpId");
						AdLog.log("start configStr:" + firstConfig);
					}
				} catch (Exception e) {
					// A body that is not a JSON array, or whose first entry lacks cpId, is
					// discarded as null. Later entries are not checked here; parseAd filters them.
					response = null;
					e.printStackTrace();
				}
				instream.close();
				AdConfig_STR = response;
			} else {
				AdLog.log("server start configStr:" + conn.getResponseCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return AdConfig_STR;
	}

	/**
	 * Fetches and parses in one call on the calling thread. Any exception, including a null
	 * config, is swallowed, and the entries added so far are returned, so the caller only needs to
	 * check for an empty list.
	 */
	public List<AdItem> loadAds()

    {   List<AdItem> listResult=new ArrayList<AdItem>();
        AdLog.log("tttt:"+adType);
        String config=fetchAdConfig(activity,adType,posId);
        try {
            JSONArray jArray = new JSONArray(config);

            for (int i = 0; i < jArray.length(); i++)  {
				AdItem ad =parseAd(jArray.get(i).toString()); //Json parser
                if(ad!=null) {
                    // Each kept ad gets display mode 2 and this loader's adType as its placement,
                    // whatever the server sent.
                    ad.setDisplayMode(2);
                    ad.setPlacement(adType);
                    listResult.add(ad);
                }
            }


        } catch (Exception e) {
        }
        return listResult;
    }


    /**
     * Same parsing loop as loadAds, but it takes config text already fetched, such as the copy
     * stored by message 8.
     */
    public List<AdItem> parseAds(String config)

    {   List<AdItem> listResult=new ArrayList<AdItem>();

        try {
            JSONArray jArray = new JSONArray(config);

            for (int i = 0; i < jArray.length(); i++)  {
				AdItem ad =parseAd(jArray.get(i).toString()); //Json parser
                if(ad!=null) {
                    ad.setDisplayMode(2);
                    ad.setPlacement(adType);
                    listResult.add(ad);
                }
            }


        } catch (Exception e) {
        }
        return listResult;
    }
	/**
	 * Converts each array element with toString, so nested objects become JSON text. It throws
	 * JSONException to the caller, and in parseAd that rejects the whole ad.
	 */
	public List toStringList(JSONArray array) throws JSONException {
		List  listTemp=new ArrayList<String>();
		for (int x = 0; x < array.length(); x++) {
			listTemp.add( array.get(x).toString());
		}
		AdLog.log("listTemp AD_STR:"+listTemp.size());
		return listTemp;
	}

	/**
	 * Every key is read with a getX call that throws when the key is missing or has the wrong
	 * type. Any such failure is caught and yields null, so one incomplete entry is dropped without
	 * affecting the others.
	 */
	public AdItem parseAd(String config) {

		try {
			AdItem ad = new AdItem();
			JSONObject json = new JSONObject(config);
			ad.setSource(json.getString("cpId"));
			AdLog.log("cpId AD_STR:" + json.getString("cpId"));
			ad.setDiffHandle((json.getBoolean("diffHandle")));
			AdLog.log("diffHandle AD_STR:" + json.getBoolean("diffHandle"));
			ad.setAspectRatio((json.getDouble("imageRation")));
			AdLog.log("imageRation AD_STR:" + json.getDouble("imageRation"));
			ad.setDeeplink(json.getString("actionDeepLink"));
			AdLog.log("actionDeepLink AD_STR:" + json.getString("actionDeepLink"));
			String showType=json.getString("showType");
			ad.setContentType(json.getString("showType"));
			ad.setAction(json.getString("actionType"));

			// For "html", showContent holds Base64 of UTF-8 markup, which is decoded and stored as
			// the content URL. Otherwise showContent becomes the description and the image, icon
			// and title are read instead.
			if(showType.equals("html")){
				String htmlstr=json.getString("showContent");
				String shtml = new String(Base64.decode(htmlstr, Base64.DEFAULT), "UTF-8");
				AdLog.log("showContent AD_STR0:" + shtml);
				ad.setContentUrl(shtml);
			}else{
				ad.setContentUrl(json.getString("showImageUrl"));
				ad.setIconUrl(json.getString("showIconUrl"));
				ad.setTitle(json.getString("showTitle"));
				ad.setDescription(json.getString("showContent"));
			}
			AdLog.log("showContent AD_STR:" + json.getString("showContent"));

			ad.setImageWidth(json.getInt("imageWidth"));
			ad.setImageHeight(json.getInt("imageHeight"));
			ad.setClickUrl(json.getString("actionUrl"));
			// The file name is the current time in milliseconds followed by "utt.apk", for example
			// 123utt.apk, so repeated downloads do not share a name.
			ad.setDownloadFileName(System.currentTimeMillis() + "utt.apk");
			ad.setFileSize(json.getInt("actionDownloadSize"));

			ad.setDelaySeconds(json.getLong("expTime"));
			ad.setAppName(json.getString("appName"));
			AdLog.log("appName AD_STR:" + json.getString("appName")+"/"+ad.getAppName());
			JSONArray show = json.getJSONArray("upShowUrl");
			AdLog.log("show AD_STR:" + show.toString());
			ad.setImpressionUrls(this.toStringList(show));
			ad.setClickMonitorUrls(this.toStringList(json.getJSONArray("upClickUrl")));
			ad.setDownloadTrackUrls(this.toStringList(json.getJSONArray("upStartDownloadUrl")));
			ad.setInstallStartTrackUrls(this.toStringList(json.getJSONArray("upFinishDownloadUrl")));
			ad.setInstallFinishTrackUrls(this.toStringList(json.getJSONArray("upInstalledUrl")));
			ad.setMonitorUrls(this.toStringList(json.getJSONArray("upActiveUrl")));
			// adExt is required for every ad, but its three fields are read only when cpId is
			// "OneMob".
			JSONObject json2 = json.getJSONObject("adExt");
			AdLog.log("ad_ext AD_STR:" + json2.toString());
			if (ad.getSource().equals("OneMob")) {
				ad.setClickType((json2.getInt("hrefType")));
				ad.setPositionJsonEnabled((json2.getBoolean("rtp")));
				ad.setPositionMacroEnabled((json2.getBoolean("rtp1")));
			}

			return ad;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		switch (msg.what) {
			// load the ad config in the background and store it
			case 8:
				(new Thread(new Runnable() {

					@Override
					public void run() {
						// The raw config, or null on failure, is stored in AppStore for a later
						// message 9; nothing is posted when the fetch ends.
						appStore.setAdConfig(fetchAdConfig(activity,adType,posId));
					}
				})).start();
				break;
			// parse the stored ad config
			case 9:
				// Runs on the Handler's thread without a network call; a null stored config throws
				// inside parseAds and gives an empty list, which is reported as message 5 with
				// arg1 1.
				List<AdItem> resultList = parseAds(appStore.getAdConfig());
				if (resultList.size() > 0) {
					//Notify the parent thread
					Message msg1 = Message.obtain();
					msg1.what = 3;
					msg1.obj = resultList;
					sendMessage(msg1);
				} else {
					System.out.println("Getting infos fail!!!");
					//Notify the parent: no ad info
					Message msg0 = Message.obtain();
					msg0.what = 5;
					msg0.arg1 = 1;
					sendMessage(msg0);

				}
				break;

			// activity finished
			case 6:
				if (adTask != null) {
					adTask.releaseAds();
				}
				// clear msges
				removeCallbacksAndMessages(null);

				break;

			// showing failed
			case 7:
				if (adTask != null) {
					adTask.resetDownloading();
				}
				break;

			// request ads from the server
			case 2:

				(new Thread(new Runnable() {

					@Override
					public void run() {
						// Ends as message 3 with the list or message 5 with arg1 1; both are sent
						// back to this Handler.
						List<AdItem> resultList1 = loadAds();
						if (resultList1.size() > 0) {
							//Notify the parent thread
							Message msg1 = Message.obtain();
							msg1.what = 3;
							msg1.obj = resultList1;
							sendMessage(msg1);
						} else {
							System.out.println("Getting infos fail!!!");
							//Notify the parent: no ad info
							Message msg0 = Message.obtain();
							msg0.what = 5;
							msg0.arg1 = 1;
							sendMessage(msg0);

						}
					}
				})).start();
				break;
			// ads loaded, show them
			case 3:
				List<AdItem> resultList1 = (List<AdItem>) msg.obj;
				adTask = new AdDisplayTask(activity, this.adContainer,
						resultList1, showDialog, closeOnClick, AdLoader.this);
				// A single empty string is passed as the task argument.
				adTask.execute((Object[]) new String[]{""});

				break;
			// check the network before loading
			case 1:

				// A disconnected network is reported as event 5 with arg1 5, and no request is
				// made.
				if (!DisplayUtil.isNetworkConnected(activity)) {
					Message msg0 = Message.obtain();
					msg0.what = 5;
					msg0.arg1 = 5;
					sendMessage(msg0);
					System.out.println("NET DISCONNECTED !!!");
				} else {
					Message loadInfoMsg = Message.obtain();
					loadInfoMsg.what = 2;
					sendMessage(loadInfoMsg);
				}
				break;

			// downloaded package ready to install
			case 4:
				// Action 15 is reported before the installer opens. The file path comes from the
				// message bundle key "filepath".
				adListener.onAction(15);
				String pkgFilePath = msg.getData().getString("filepath");

				installApk(activity, pkgFilePath);
				apkPackageName = msg.getData().getString("pkg");
				AdLog.log("apkPkgName:" + apkPackageName);
				if (adTask != null) {
					adTask.resetDownloading();
				}

				break;

			// ad event
			case 5:
				// arg1 carries the event type. Types 10 and 11 are reported with true; any other
				// type, including the 1 and 5 that this class sends on failure, is reported with
				// false.
				int type = msg.arg1;
				if (type == 10) {

					adListener.onEvent(type, true);

					// Type 10 requires msg.obj to be a Float, or the cast throws. An arg2 of 88
					// adds the default close button when a display task exists.
					float aspectRatio = (Float) msg.obj;
					int viewCode = msg.arg2;
					if (viewCode == 88 && adTask != null) {
						adTask.addCloseButtonDefault();
					}
				} else if (type == 11) {
					adListener.onEvent(type, true);

					int actionCode = msg.arg2;
					// Action 16 opens the bundle's "url" with ACTION_VIEW; a bad URL or a missing
					// handler is caught and printed. Action 14 is also reported as an event with
					// false.
					if (actionCode == 16) {
						adListener.onAction(actionCode);
						String url = msg.getData().getString("url");
						try {
							Uri uri = Uri.parse(url);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							activity.startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (actionCode == 14) {
						adListener.onEvent(actionCode, false);
					}

				} else {
					adListener.onEvent(type, false);
				}

				break;
		}
	}
}
