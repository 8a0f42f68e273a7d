/*
 * Robolectric tests for the rules behind the ad code: the fallback when there is no ad, which
 * served ad gets shown, how ad JSON is parsed, how ad views are sized, OneMob click macros, click
 * actions and the guard against duplicate downloads. The helpers serve, ad, await, idle, hits,
 * awaitHit, texts, find, launchSplash and prepare come from the static import of AdJobsTest. Each
 * test serves JSON ads under a fresh posId and loads them into a RelativeLayout added to a bare
 * Activity. It then checks the listener's statuses, the built views, started intents and services,
 * and pings received by StandIn.server().
 */
package com.tallarex.ssknife.ad;

import static com.tallarex.ssknife.ad.AdJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallarex.ssknife.SplashActivity2;
import com.tallarex.ssknife.StandIn;
import com.tallarex.ssknife.ad.data.AdDomain;
import com.tallarex.ssknife.ad.data.AdItem;
import com.tallarex.ssknife.ad.listener.AdEventListener;
import com.tallarex.ssknife.ad.service.AdLoader;
import com.tallarex.ssknife.ad.service.DownloadService;
import com.tallarex.ssknife.ad.view.BannerAdView;
import com.tallarex.ssknife.heartbeat.MainActivity;
import com.tallarex.ssknife.heartbeat.MyApplicatioin;
import com.tallarex.ssknife.heartbeat.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

/** The rules the ad jobs rest on: fallbacks, selectAd, parseAd, sizes, OneMob clicks, click actions, the download guard. */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {
    Application app;
    Activity activity;
    /**
     * Shared by every listener a test creates. onEvent statuses and onAction codes are appended in
     * arrival order, so tests assert the whole sequence at once.
     */
    final List<Integer> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // prepare comes from AdJobsTest; the plain Activity built next only hosts the containers
        // that ads load into.
        prepare(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The width and height go straight into the layout params, so -1 and -2 give MATCH_PARENT and
     * WRAP_CONTENT. The sizing test relies on box(320, -2) to get a wrap-height banner container.
     */
    RelativeLayout box(int width, int height) {
        RelativeLayout box = new RelativeLayout(activity);
        activity.addContentView(box, new ViewGroup.LayoutParams(width, height));
        return box;
    }

    void load(RelativeLayout box, String placement, String posId) {
        // AdLoader is driven as a Handler; message 1 is what these tests send to start a load for
        // the placement and posId.
        new AdLoader(activity, box, placement, posId, new AdEventListener() {
            public void onEvent(int status, Boolean flag) { statuses.add(status); }
            public void onAction(int code) { statuses.add(code); }
        }).sendEmptyMessage(1);
    }

    /** Serves the ads under a new posId and shows them as the placement in the box. */
    View show(RelativeLayout box, String placement, String posId, JSONObject... ads) throws Exception {
        serve(posId, ads);
        load(box, placement, posId);
        // Waits until the loader adds a view to the box, then returns the first child as the ad
        // view.
        await(() -> box.getChildCount() > 0);
        return box.getChildAt(0);
    }

    @Test
    public void withoutAdSplashFallsBackToCountdownAndBannerSaysFive() throws Exception {
        // r1empty serves no ads; r1bad serves one text ad whose title and content are both empty,
        // so neither load has anything to show.
        serve("r1empty");
        serve("r1bad", ad("r1", "text", "web", "x").put("showTitle", "").put("showContent", ""));
        for (String posId : new String[]{"r1empty", "r1bad"}) {
            int n = statuses.size();
            load(box(320, 100), "open_screen", posId);
            // n is captured before each load, so the wait ends only when that load has reported
            // its own status.
            await(() -> statuses.size() > n);
        }
        // Clearing the active network makes the device look offline before BannerAdView is built.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new BannerAdView(activity, box(320, 100), (status, flag) -> statuses.add(status), 1, "");
        SplashActivity2 splash = launchSplash(app);
        TextView countdown = splash.findViewById(R.id.tv_countdown);
        await(() -> countdown.getVisibility() == View.VISIBLE);
        // Exactly three statuses are expected, covering both failed loads and the offline banner
        // in the order they reported.
        assertEquals(List.of(1, 4, 5), statuses);
        assertEquals("跳过(5)", countdown.getText().toString());
        // After idle(6) the splash screen must have moved on to MainActivity.
        idle(6);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void selectAdTakesFirstAdWithSomethingToShow() throws Exception {
        View text = show(box(320, 100), "banner", "r2a", ad("r2x", "text", "web", "x").put("showTitle", "").put("showContent", ""),
                ad("r2y", "video", "web", "x").put("showTitle", "").put("showContent", ""), ad("r2z", "text", "web", "x").put("showTitle", ""));
        assertEquals("r2z内容|", texts(text));
        View other = show(box(320, 100), "banner", "r2b", ad("r2w", "video", "web", "x").put("showTitle", ""));
        assertEquals(StandIn.server().url("/r2w.png"), shadowOf(find(other, WebView.class)).getLastLoadedUrl());
        View noImage = show(box(320, 100), "banner", "r2c", ad("r2u", "image", "web", "x").put("showImageUrl", "")
                .put("showTitle", "").put("showContent", ""), ad("r2t", "text", "web", "x"));
        assertEquals("r2t标题|r2t内容|", texts(noImage));
    }

    @Test
    public void parseAdReadsEachContentType() throws Exception {
        // A null listener is enough here because only parseAd and parseAds are called, and no load
        // is started.
        AdLoader loader = new AdLoader(activity, box(1, 1), "banner", "r3", null);
        // expTime 9 becomes getDelaySeconds and actionDownloadSize 7 becomes getFileSize. The
        // upShowUrl, upActiveUrl and upInstalledUrl arrays become the impression, monitor and
        // install-finish URL lists.
        AdItem text = loader.parseAd(ad("r3", "text", "download", "https://dl").put("actionDownloadSize", 7).put("expTime", 9).toString());
        assertEquals(List.of("ut", "text", "download", StandIn.server().url("/r3.png"), "r3标题", "r3内容", "https://dl", "应用r3"),
                List.of(text.getSource(), text.getContentType(), text.getAction(), text.getContentUrl(), text.getTitle(), text.getDescription(), text.getClickUrl(), text.getAppName()));
        assertEquals(7, text.getFileSize());
        assertEquals(9, text.getDelaySeconds());
        assertEquals(List.of(StandIn.server().url("/ping/r3-upShowUrl")), text.getImpressionUrls());
        assertEquals(List.of(StandIn.server().url("/ping/r3-upActiveUrl")), text.getMonitorUrls());
        assertEquals(List.of(StandIn.server().url("/ping/r3-upInstalledUrl")), text.getInstallFinishTrackUrls());
        JSONObject ext = new JSONObject().put("hrefType", 3).put("rtp", true).put("rtp1", true);
        // This image ad carries the same adExt but has no OneMob cpId set here, and it yields
        // clickType 0.
        assertEquals(0, loader.parseAd(ad("r3", "image", "web", "x").put("adExt", ext).toString()).getClickType());
        // With cpId OneMob, the Base64 showContent of an html ad is decoded into getContentUrl,
        // the title stays null, hrefType 3 becomes the click type, and rtp/rtp1 turn on both
        // position flags.
        AdItem html = loader.parseAd(ad("r3", "html", "web", "x").put("cpId", "OneMob").put("adExt", ext)
                .put("showContent", Base64.encodeToString("<b>心跳</b>".getBytes("UTF-8"), Base64.DEFAULT)).toString());
        assertEquals("<b>心跳</b>", html.getContentUrl());
        assertNull(html.getTitle());
        assertEquals(3, html.getClickType());
        assertTrue(html.isPositionJsonEnabled() && html.isPositionMacroEnabled());
        JSONObject broken = ad("r3", "hybrid", "web", "x");
        // Without upActiveUrl, parseAd returns null, and parseAds drops that entry while keeping
        // the valid one after it.
        broken.remove("upActiveUrl");
        assertNull(loader.parseAd(broken.toString()));
        List<AdItem> parsed = loader.parseAds(new JSONArray().put(broken).put(ad("r3", "hybrid", "web", "x")).toString());
        assertEquals(1, parsed.size());
        // The hybrid ad parses to display mode 2, and its placement is taken from the loader, not
        // from the JSON.
        assertEquals(2, parsed.get(0).getDisplayMode());
        assertEquals("banner", parsed.get(0).getPlacement());
    }

    @Test
    public void buildAdViewSizesFollowContainerAndRatio() throws Exception {
        // An insert_screen ad in an attached 300x150 box fills it: width and height are both -1.
        ViewGroup.LayoutParams filled = show(box(300, 150), "insert_screen", "r4a", ad("r4a", "text", "web", "x")).getLayoutParams();
        assertEquals(List.of(-1, -1), List.of(filled.width, filled.height));
        // For a banner in a 320-wide wrap-height box, the height is width times imageRation: 320 ×
        // 0.3 = 96.
        ViewGroup.LayoutParams byRatio = show(box(320, -2), "banner", "r4b", ad("r4b", "text", "web", "x").put("imageRation", 0.3)).getLayoutParams();
        assertEquals(List.of(-1, 96), List.of(byRatio.width, byRatio.height));
        // With 0.6 the product would be 192, but the expected height is capped at 80.
        ViewGroup.LayoutParams capped = show(box(320, -2), "banner", "r4c", ad("r4c", "text", "web", "x").put("imageRation", 0.6)).getLayoutParams();
        assertEquals(80, capped.height);
        RelativeLayout detached = new RelativeLayout(activity);
        // For a container that was never attached, the insert view gets a fixed 280x235 size,
        // while the image keeps the served 120x60 imageWidth and imageHeight.
        View insert = show(detached, "insert_screen", "r4d", ad("r4d", "hybrid", "web", "x").put("imageWidth", 120).put("imageHeight", 60));
        assertEquals(List.of(280, 235), List.of(insert.getLayoutParams().width, insert.getLayoutParams().height));
        ViewGroup.LayoutParams image = find(insert, ImageView.class).getLayoutParams();
        assertEquals(List.of(120, 60), List.of(image.width, image.height));
        idle(2);
        // The attached banner r4c sends its impression ping. The detached r4d must still have sent
        // none 200 ms later.
        awaitHit("/ping/r4c-upShowUrl");
        Thread.sleep(200);
        assertEquals(0, hits("/ping/r4d-upShowUrl"));
    }

    @Test
    public void oneMobClickFillsPositionMacrosAndJson() throws Exception {
        // The landing URL and the upClickUrl ping both contain the SZST_ position macros that the
        // click must fill in.
        JSONObject ad = ad("r5", "text", "web", "https://127.0.0.1/land?x=SZST_DX&y=SZST_DY&ux=SZST_UX&uy=SZST_UY")
                .put("cpId", "OneMob").put("adExt", new JSONObject().put("hrefType", 0).put("rtp", true).put("rtp1", true))
                .put("upClickUrl", new JSONArray().put(StandIn.server().url("/ping/r5-click?x=SZST_DX&uy=SZST_UY")));
        View view = show(box(320, 100), "banner", "r5", ad);
        long t = SystemClock.uptimeMillis();
        // Each event is created at raw (110,220) or (130,240) and offset by (-100,-200), so the
        // view sees local (10,20) down and (30,40) up while the raw values stay unchanged.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 110, 220, 0);
        down.offsetLocation(-100, -200);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 130, 240, 0);
        up.offsetLocation(-100, -200);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        ShadowLooper.idleMainLooper();
        // Macros take local coordinates as floats: SZST_DX=10.0, SZST_DY=20.0, SZST_UX=30.0,
        // SZST_UY=40.0. The appended s JSON carries the raw coordinates a–d: 110.0, 220.0, 130.0,
        // 240.0.
        awaitHit("/ping/r5-click?x=10.0&uy=40.0");
        assertEquals("https://127.0.0.1/land?x=10.0&y=20.0&ux=30.0&uy=40.0&s={\"a\":\"110.0\",\"b\":\"220.0\",\"c\":\"130.0\",\"d\":\"240.0\"}",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void clickTypeThreeReportsClickAndTakesClickIdIntoDownload() throws Exception {
        // hrefType 3 makes the click go through the served click URL. The __CLICK_ID__ macro in
        // upStartDownloadUrl must be replaced with the id obtained from it.
        JSONObject ad = ad("r6", "text", "download", StandIn.server().url("/click?r6"))
                .put("cpId", "OneMob").put("adExt", new JSONObject().put("hrefType", 3).put("rtp", false).put("rtp1", false))
                .put("upStartDownloadUrl", new JSONArray().put(StandIn.server().url("/ping/r6-start?c=__CLICK_ID__")));
        show(box(320, 100), "banner", "r6", ad).performClick();
        await(() -> shadowOf(app).peekNextStartedService() != null);
        AdDomain domain = (AdDomain) shadowOf(app).getNextStartedService().getSerializableExtra("ad_domain");
        // The replaced id must be digits, a dash, then lowercase hex. The download URL /app.apk
        // must also come from the click URL's response, not from the ad JSON.
        assertTrue(domain.getDownloadTrackUrls().get(0), domain.getDownloadTrackUrls().get(0).matches(".*/ping/r6-start\\?c=\\d+-[0-9a-f]+"));
        assertEquals(StandIn.server().url("/app.apk"), domain.getDownloadUrl());
        // The click URL is fetched once, and the ad's upClickUrl ping is not sent in this mode.
        // The listener sees 10 and then 11.
        assertEquals(1, hits("/click?r6"));
        assertEquals(0, hits("/ping/r6-upClickUrl"));
        assertEquals(List.of(10, 11), statuses);
    }

    @Test
    public void downloadTapsStartOneDownloadUntilItEnds() throws Exception {
        View view = show(box(320, 100), "banner", "r7", ad("r7", "image", "download", StandIn.server().url("/r7-missing.apk")));
        view.performClick();
        // The first tap starts DownloadService; a second tap while that download is pending starts
        // nothing.
        Intent first = shadowOf(app).getNextStartedService();
        view.performClick();
        assertNull(shadowOf(app).getNextStartedService());
        // Running the service against the missing APK ends in an error notification titled with
        // the ad's app name. After that, a tap may start a new download.
        Robolectric.buildService(DownloadService.class, first).create().startCommand(0, 1);
        ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        await(() -> notes.size() > 0 && "下载出错:应用r7".equals(notes.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE)));
        view.performClick();
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void clickActionsOpenTheirTargets() throws Exception {
        // A deeplink with a plain custom scheme is opened directly with the deeplink as data and
        // CATEGORY_BROWSABLE added.
        show(box(320, 50), "banner", "r8a", ad("r8a", "text", "deeplink", "https://127.0.0.1/web-a").put("actionDeepLink", "heartbeat://open?x=1")).performClick();
        Intent deeplink = shadowOf(activity).getNextStartedActivity();
        assertEquals("heartbeat://open?x=1", deeplink.getDataString());
        assertTrue(deeplink.hasCategory(Intent.CATEGORY_BROWSABLE));
        show(box(320, 50), "banner", "r8b", ad("r8b", "text", "deeplink", "https://127.0.0.1/web-b").put("actionDeepLink", "intent:#Intent;X.k=v;end")).performClick();
        ShadowLooper.idleMainLooper();
        // For an intent: deeplink, the activity the test sees after idling is the ad's web click
        // URL.
        assertEquals("https://127.0.0.1/web-b", shadowOf(activity).getNextStartedActivity().getDataString());
        show(box(320, 50), "banner", "r8c", ad("r8c", "text", "web", "https://127.0.0.1/web-c")).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("https://127.0.0.1/web-c", shadowOf(activity).getNextStartedActivity().getDataString());
        // After the web action has opened its URL, the application instance reports that an ad was
        // clicked.
        assertTrue(MyApplicatioin.getKnifeInstance().isAdClicked());
        // The mini action starts no activity and goes through the WeChat SDK, which logs sendReq.
        // Both the "id&&path" form and a bare id send a request, so the count reaches 2.
        show(box(320, 50), "banner", "r8d", ad("r8d", "text", "mini", "gh_heart&&pages/index?ch=1")).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(l -> l.msg.contains("sendReq")));
        show(box(320, 50), "banner", "r8e", ad("r8e", "text", "mini", "gh_heart")).performClick();
        assertEquals(2, ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().filter(l -> l.msg.contains("sendReq")).count());
    }
}
