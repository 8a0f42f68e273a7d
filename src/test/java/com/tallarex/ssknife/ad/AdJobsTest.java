/*
 * Robolectric tests of the ad SDK's five jobs: a splash ad with a skip countdown, a banner
 * preloaded and then shown on HomePage, text, hybrid and HTML content in their placements, a
 * download handed to the installer, and the install note that opens the app. Each test writes a
 * JSON ad list for a posId into the StandIn folder through serve, with ads from ad() whose
 * tracking URLs point at /ping/<tag>-<key> on the server. The test then waits through await or
 * awaitHit while loading runs in the background and the main looper is idled. loader() records the
 * statuses and action codes it receives in statuses, and setUp and tearDown reset the storage path
 * and FileProvider's cache around every test.
 */
package com.tallarex.ssknife.ad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallarex.ssknife.AppStore;
import com.tallarex.ssknife.SplashActivity2;
import com.tallarex.ssknife.StandIn;
import com.tallarex.ssknife.ad.data.AdDomain;
import com.tallarex.ssknife.ad.data.StorageConfig;
import com.tallarex.ssknife.ad.listener.AdEventListener;
import com.tallarex.ssknife.ad.loader.BannerAd;
import com.tallarex.ssknife.ad.service.AdLoader;
import com.tallarex.ssknife.ad.service.DownloadService;
import com.tallarex.ssknife.ad.util.AppInfoStore;
import com.tallarex.ssknife.ad.view.BannerAdView;
import com.tallarex.ssknife.ad.view.NoteActivity;
import com.tallarex.ssknife.heartbeat.HomePage;
import com.tallarex.ssknife.heartbeat.MainActivity;
import com.tallarex.ssknife.heartbeat.MyApplicatioin;
import com.tallarex.ssknife.heartbeat.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The five ad SDK jobs, each through AdLoader as the app's views join it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {
    Application app;
    Activity activity;
    RelativeLayout container;
    /**
     * Every status and action code that loader()'s listener receives, in arrival order; some tests
     * compare the whole list.
     */
    final List<Integer> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prepare(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new RelativeLayout(activity);
        activity.setContentView(container);
    }

    @After
    public void tearDown() {
        // leaves no ad for the launcher's own posIds and no FileProvider root of this test's storage to later tests
        new File(StandIn.FOLDER, "ads-heartbeat_ut1.json").delete();
        new File(StandIn.FOLDER, "ads-heartbeat_ut2.json").delete();
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /** What differs from a device: each test has its own external storage. */
    static void prepare(Application app) throws Exception {
        StandIn.server();
        // Rebuilt from this test's external storage directory, with a trailing slash, e.g.
        // <storage>/heartbeat/.
        StorageConfig.heartbeatDir = Environment.getExternalStorageDirectory() + "/heartbeat/";
        // Cleared before each test as well as after it, so the provider resolves paths against the
        // storage just set.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /** One ad as the media server sends it; every key parseAd reads, pings on the stand-in under /ping/tag-. */
    static JSONObject ad(String tag, String showType, String action, String actionUrl) throws Exception {
        JSONObject ad = new JSONObject();
        // Fixed values for the other keys: no deep link or icon, zero sizes and expTime, and a
        // title and content built from the tag, e.g. tag j2 gives j2标题 and j2内容, which texts()
        // later matches.
        ad.put("cpId", "ut").put("diffHandle", false).put("imageRation", 0).put("actionDeepLink", "")
                .put("showType", showType).put("actionType", action)
                .put("showImageUrl", StandIn.server().url("/" + tag + ".png")).put("showIconUrl", "")
                .put("showTitle", tag + "标题").put("showContent", tag + "内容")
                .put("imageWidth", 0).put("imageHeight", 0).put("actionUrl", actionUrl)
                .put("actionDownloadSize", 0).put("expTime", 0).put("appName", "应用" + tag);
        // Each tracking key holds a one-element array with its own path, e.g. upShowUrl for tag j1
        // points at /ping/j1-upShowUrl, so hits() can count every ping separately.
        for (String key : new String[]{"upShowUrl", "upClickUrl", "upStartDownloadUrl", "upFinishDownloadUrl", "upInstalledUrl", "upActiveUrl"}) {
            ad.put(key, new JSONArray().put(StandIn.server().url("/ping/" + tag + "-" + key)));
        }
        return ad.put("adExt", new JSONObject().put("hrefType", 0).put("rtp", false).put("rtp1", false));
    }

    static void serve(String posId, JSONObject... ads) throws Exception {
        // One list file per posId, named ads-<posId>.json.
        StandIn.serve("ads-" + posId + ".json", new JSONArray(Arrays.asList(ads)).toString());
    }

    static void await(BooleanSupplier done) throws Exception {
        // Idles the main looper and sleeps 20 ms up to 500 times, about 10 s, and fails with
        // "timed out" if done is still false.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static void idle(int seconds) {
        // Moves the main looper's clock forward and runs the delayed tasks that fall due, such as
        // countdown ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static long hits(String path) throws Exception {
        // Counts each logged request that contains path anywhere; the log covers the whole run, so
        // tests compare against counts taken earlier.
        return StandIn.server().requests().stream().filter(r -> r.contains(path)).count();
    }

    static void awaitHit(String path) throws Exception {
        // An exception from the server lookup counts as not hit yet, so await keeps waiting.
        await(() -> { try { return hits(path) > 0; } catch (Exception e) { return false; } });
    }

    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        // Every TextView, including a Button, adds its text and a | separator in depth-first
        // order, e.g. a title then a content gives j2标题|j2内容|.
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static <T extends View> T find(View v, Class<T> type) {
        // Depth-first: returns the first view of the type, or null if there is none.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    /** The launcher as after the agreement and the permissions. */
    static SplashActivity2 launchSplash(Application app) {
        // Sets the state the agreement and permission steps would leave behind, so setup goes
        // straight to the ad and countdown path.
        MyApplicatioin.getKnifeInstance().setAgreed(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        return Robolectric.buildActivity(SplashActivity2.class).setup().get();
    }

    void loader(String placement, String posId) {
        // The loader is not kept; empty message 1 starts the load, the same message SplashAdView's
        // constructor sends.
        new AdLoader(activity, container, placement, posId, new AdEventListener() {
            public void onEvent(int status, Boolean flag) { statuses.add(status); }
            public void onAction(int code) { statuses.add(code); }
        }).sendEmptyMessage(1);
    }

    View shown() throws Exception {
        // The loader adds its view to container asynchronously; the first child is the ad view.
        await(() -> container.getChildCount() > 0);
        return container.getChildAt(0);
    }

    @Test
    public void splashShowsAdWithSkipCountdownThenOpensMain() throws Exception {
        serve("heartbeat_ut1", ad("j1", "image", "web", "https://127.0.0.1/none"));
        SplashActivity2 splash = launchSplash(app);
        RelativeLayout layout = splash.findViewById(R.id.cl_splash);
        // Waits until the splash layout holds the ad view; the skip control is the first Button
        // found inside it.
        await(() -> layout.getChildCount() > 0);
        Button skip = find(layout.getChildAt(0), Button.class);
        idle(1);
        assertEquals("4秒跳过", skip.getText().toString());
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) skip.getLayoutParams();
        // The button must lie within its parent horizontally: a left margin that is not negative,
        // and a left margin plus width no larger than the parent's width.
        assertTrue(place.leftMargin >= 0 && place.leftMargin + place.width <= ((View) skip.getParent()).getWidth());
        idle(1);
        awaitHit("/ping/j1-upShowUrl");
        // Four more seconds end the ad and open MainActivity.
        idle(4);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // a tap after the impression timer has ended pings no impression again
        skip.performClick();
        // Gives any late background ping 200 ms to arrive before checking that the count is still
        // one.
        Thread.sleep(200);
        assertEquals(1, hits("/ping/j1-upShowUrl"));
    }

    @Test
    public void bannerPreloadedOnSplashShowsOnHomePage() throws Exception {
        serve("heartbeat_ut2", ad("j2", "text", "web", "https://127.0.0.1/none"));
        AppStore store = MyApplicatioin.getKnifeInstance();
        // Counts build up over the run, so the expected values are offsets from this one.
        long fetched = hits("adType=banner&posId=heartbeat_ut2");
        new BannerAd(activity, "banner", "heartbeat_ut2").load();
        // load() stores the fetched config in the app store; HomePage then shows it without a new
        // fetch, as the unchanged count after it opens shows.
        await(() -> store.getAdConfig() != null);
        assertEquals(fetched + 1, hits("adType=banner&posId=heartbeat_ut2"));
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        RelativeLayout top = home.findViewById(R.id.relativeLayout1);
        await(() -> texts(top).contains("j2标题|j2内容|"));
        assertEquals(fetched + 1, hits("adType=banner&posId=heartbeat_ut2"));
        assertTrue(ShadowLog.getLogsForTag("AdSdk").stream().anyMatch(l -> l.msg.equals("banner shown in HomePage")));
        // loadMode 0 fetches live
        new BannerAdView(activity, container, (status, flag) -> statuses.add(status), 0, "heartbeat_ut2");
        assertEquals("j2标题|j2内容|", texts(shown()));
        assertEquals(fetched + 2, hits("adType=banner&posId=heartbeat_ut2"));
        assertEquals(List.of(10), statuses);
    }

    @Test
    public void eachContentTypeShowsInItsPlacementAndPingsImpressions() throws Exception {
        serve("j3b", ad("j3b", "text", "web", "https://127.0.0.1/none"));
        loader("banner", "j3b");
        assertEquals("j3b标题|j3b内容|", texts(shown()));
        // Each placement gets a new container of fixed size added to the activity, so shown() sees
        // only the new ad.
        container = new RelativeLayout(activity);
        activity.addContentView(container, new ViewGroup.LayoutParams(320, 200));
        serve("j3i", ad("j3i", "hybrid", "web", "https://127.0.0.1/none"));
        loader("insert_screen", "j3i");
        View hybrid = shown();
        assertNotNull(find(hybrid, ImageView.class));
        assertEquals("j3i标题|j3i内容|", texts(hybrid));
        // The impression pings are awaited only after 2 s of looper time has run.
        idle(2);
        awaitHit("/ping/j3b-upShowUrl");
        awaitHit("/ping/j3i-upShowUrl");
        container = new RelativeLayout(activity);
        activity.addContentView(container, new ViewGroup.LayoutParams(320, 400));
        // HTML ads carry their markup Base64-encoded in showContent, and the WebView must receive
        // the decoded markup.
        serve("j3h", ad("j3h", "html", "web", "https://127.0.0.1/none").put("showContent", Base64.encodeToString("<p>j3h</p>".getBytes(), Base64.DEFAULT)));
        loader("open_screen", "j3h");
        View html = shown();
        WebView web = find(html, WebView.class);
        assertEquals("<p>j3h</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        // The button appears after the WebView, so it is awaited separately.
        await(() -> find(html, Button.class) != null);
        // Load statuses are dropped first, so only the click's codes remain, 12 and then 13.
        statuses.clear();
        find(html, Button.class).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(12, 13), statuses);
        awaitHit("/ping/j3h-upShowUrl");
    }

    @Test
    public void downloadClickFetchesApkAndHandsItToInstaller() throws Exception {
        // The APK body is the build's packaged resources file, read from target.
        StandIn.serve("j4.apk", Files.readAllBytes(Paths.get("target/resources.ap_")));
        serve("j4", ad("j4", "image", "download", StandIn.server().url("/j4.apk")));
        loader("banner", "j4");
        shown().performClick();
        awaitHit("/ping/j4-upClickUrl");
        // Robolectric records started services but does not run them, so the test builds
        // DownloadService itself from the recorded intent.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The install intent carries the APK MIME type and a content URI from the app's
        // FileProvider authority.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("ut.heartbeat.application.fileprovider", install.getData().getAuthority());
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("下载完成:应用j4", done.extras.getString(Notification.EXTRA_TITLE));
        awaitHit("/ping/j4-upStartDownloadUrl");
        awaitHit("/ping/j4-upFinishDownloadUrl");
        assertTrue(statuses.contains(15));
        // The ad's app name is stored under apps_name, looked up here by this app's own package
        // name.
        assertEquals("应用j4", AppInfoStore.getAppInfo(app, "apps_name", app.getPackageName()));
    }

    @Test
    public void installNoteOpensTheInstalledApp() throws Exception {
        StandIn.serve("j5.apk", Files.readAllBytes(Paths.get("target/resources.ap_")));
        // A hand-built domain with no package name set for the first download; only the
        // install-finish and active URLs ping.
        AdDomain domain = new AdDomain();
        domain.setDownloadUrl(StandIn.server().url("/j5.apk"));
        domain.setAppName("应用j5");
        domain.setDownloadTrackUrls(List.of());
        domain.setInstallStartTrackUrls(List.of());
        domain.setInstallFinishTrackUrls(List.of(StandIn.server().url("/ping/j5-upInstalledUrl")));
        domain.setMonitorUrls(List.of(StandIn.server().url("/ping/j5-upActiveUrl")));
        // The messenger's handler has no callback, so anything the service sends back through it
        // is dropped.
        Intent start = new Intent(app, DownloadService.class).putExtra("key", "ok").putExtra("ad_domain", domain)
                .putExtra("messenger", new Messenger(new Handler(Looper.getMainLooper())));
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        String pkg = app.getPackageName();
        // The note id is stored under apps_note once the download ends, so a non-empty value shows
        // the service has finished.
        await(() -> !AppInfoStore.getAppInfo(app, "apps_note", pkg).isEmpty());
        // A package-added broadcast for that package pings upInstalledUrl and posts the install
        // note, but not yet the active ping.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        ShadowLooper.idleMainLooper();
        awaitHit("/ping/j5-upInstalledUrl");
        ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The stored apps_note value is the notification id, parsed back into an int.
        Notification note = notes.getNotification(Integer.parseInt(AppInfoStore.getAppInfo(app, "apps_note", pkg)));
        assertEquals("安装完成:应用j5", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("点击打开", note.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, hits("/ping/j5-upActiveUrl"));
        // Opening the note's saved intent starts SplashActivity2 and finishes NoteActivity, and
        // only after that is upActiveUrl pinged.
        NoteActivity opened = Robolectric.buildActivity(NoteActivity.class, shadowOf(note.contentIntent).getSavedIntent()).setup().get();
        assertEquals(SplashActivity2.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
        assertTrue(opened.isFinishing());
        awaitHit("/ping/j5-upActiveUrl");
        // a second app installed after it gets a note that opens that app
        domain.setPackageName("ut.other");
        // putExtra replaces the domain in the same start intent, so only the package name differs
        // from the first run.
        Robolectric.buildService(DownloadService.class, start.putExtra("ad_domain", domain)).create().startCommand(0, 1);
        await(() -> !AppInfoStore.getAppInfo(app, "apps_note", "ut.other").isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:ut.other")));
        ShadowLooper.idleMainLooper();
        note = notes.getNotification(Integer.parseInt(AppInfoStore.getAppInfo(app, "apps_note", "ut.other")));
        assertEquals("ut.other", shadowOf(note.contentIntent).getSavedIntent().getStringExtra("pkg"));
    }
}
