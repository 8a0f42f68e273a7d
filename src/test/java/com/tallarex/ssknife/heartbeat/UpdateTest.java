package com.tallarex.ssknife.heartbeat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tallarex.ssknife.SplashActivity2;
import com.tallarex.ssknife.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import standin.StandInServer;

/** The update check (splash and About) against the update stand-in, and the APK download. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String PKG = "com.tallarex.ssknife.heartbeat";
    private Application app;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        StandIn.server(); // before any TLS use: the trust settings are fixed at the first
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void newerVersionShowsDialogAndOkStartsTheDownload() throws Exception {
        release(2);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("86001");
        Button button = about();
        check(button);
        assertTrue(lastCheck().endsWith("?package=" + PKG + "&version=1&channel=official&unionID=86001"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("修复若干问题", shadowOf(dialog).getMessage().toString());
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("检查更新", button.getText().toString());
        assertNull(downloadStarted());

        check(button);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("检查更新", button.getText().toString());
        Intent download = downloadStarted();
        assertEquals(StandIn.server().url("/app-2.apk"), download.getStringExtra("sWebPage"));
    }

    @Test
    public void sameVersionShowsCurrentNewest() throws Exception {
        release(1);
        Button button = about();
        check(button);
        awaitToast("当前已是最新版本");
        assertEquals("检查更新", button.getText().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void downloadEndsInTheInstallerIntentForTheFile() throws Exception {
        byte[] apk = "PK\3\4 a newer heart-rate apk".getBytes();
        StandIn.serve("app-2.apk", apk);
        UpdateDownloadService service = download(StandIn.server().url("/app-2.apk"));
        View progress = notification();
        assertEquals(R.layout.tallarex_update_nofitification, progress.getSourceLayoutResId());
        assertEquals("升级:心率", text(progress, R.id.notificationTitle));
        assertEquals("0%", text(progress, R.id.notificationPercent));

        ShadowLooper.idleMainLooper();
        File file = new File(app.getFilesDir(), "app-2.apk"); // the app's own folder, not shared storage
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://ut.heartbeat.application.fileprovider/files/app-2.apk",
                install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(0, nm.getActiveNotifications().length);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void splashChecksAtMostOnceADay() throws Exception {
        release(1);
        int before = checks().size();
        Activity splash = splash();
        assertEquals(before + 1, checks().size());
        SharedPreferences prefs = splash.getPreferences(0);
        prefs.edit().putLong("lastUpdateTime", System.currentTimeMillis() - 23 * 3600_000L).commit();
        splash();
        assertEquals(before + 1, checks().size());
        prefs.edit().putLong("lastUpdateTime", System.currentTimeMillis() - 25 * 3600_000L).commit();
        splash();
        assertEquals(before + 2, checks().size());
    }

    @Test
    public void offlineOrNoStorageShowsTheUpdateErrorAndAsksNothing() throws Exception {
        release(2);
        int before = checks().size();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        splash(); // the automatic check stays silent offline
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertNotEquals("网络不可用，请检查网络连接", ShadowToast.getTextOfLatestToast());
        Button button = about();
        check(button);
        awaitToast("网络不可用，请检查网络连接");
        assertEquals("检查更新", button.getText().toString());

        shadowOf(cm).setActiveNetworkInfo(online);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        check(button);
        awaitToast("存储卡不可用，无法升级");
        assertEquals(before, checks().size());
    }

    @Test
    public void channelComesFromTheManifestOnceThenFromItsCache() throws Exception {
        release(1);
        SharedPreferences cache = app.getSharedPreferences("MarketChannel", Context.MODE_MULTI_PROCESS);
        Button button = about();
        check(button);
        assertEquals("official", cache.getString("MarketChannel", null));
        cache.edit().putString("MarketChannel", "huawei").commit();
        check(button);
        assertTrue(lastCheck().contains("&channel=huawei&"));
    }

    @Test
    public void progressFigureIsTheDownloadedShare() throws Exception {
        // no size known yet: 0, not a division by zero
        assertEquals(0, Robolectric.buildService(UpdateDownloadService.class).get().new DownloadThread().getProgress());
        StandIn.serve("big.apk", new byte[22_000_000]);
        try {
            download(StandIn.server().url("/big.apk")); // over 21,474,836 bytes: downloaded * 100 overflows an int
            notification();
            shadowOf(Looper.getMainLooper()).runOneTask(); // DOWNLOAD_ING, before DOWNLOAD_FINISH
            assertEquals("100%", text(notification(), R.id.notificationPercent));
        } finally {
            new File(StandIn.FOLDER, "big.apk").delete();
        }
    }

    @Test
    public void noExtrasStopsAtOnceAndAFailedDownloadShowsTheError() throws Exception {
        UpdateDownloadService bare = Robolectric.buildService(UpdateDownloadService.class,
                new Intent(app, UpdateDownloadService.class)).create().startCommand(0, 1).get();
        assertTrue(shadowOf(bare).isStoppedBySelf());

        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        download("https://localhost:" + closed.getLocalPort() + "/app-2.apk"); // nothing answers
        ShadowLooper.idleMainLooper();
        assertEquals("升级:心率，下载失败", text(notification(), R.id.notificationTitle));
    }

    @Test
    public void aDownloadOfUnknownLengthOrCutShortShowsTheErrorAndStops() throws Exception {
        for (long announced : new long[] {0, 1000}) { // 0: chunked, no length; 1000: only 10 bytes come
            UpdateDownloadService service = download(brokenDownload(announced));
            ShadowLooper.idleMainLooper();
            assertEquals("升级:心率，下载失败", text(notification(), R.id.notificationTitle));
            assertTrue(shadowOf(service).isStoppedBySelf());
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS); // no progress refresh after it
            assertEquals("升级:心率，下载失败", text(notification(), R.id.notificationTitle));
        }
    }

    /** A server with the stand-in's certificate that announces a length (0: none) and sends 10 bytes. */
    private static String brokenDownload(long announced) throws Exception {
        java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
        try (java.io.InputStream in = new java.io.FileInputStream(new File(StandIn.FOLDER, "standin-keys.p12"))) {
            keys.load(in, StandInServer.STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, StandInServer.STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, announced);
            ex.getResponseBody().write(new byte[10]);
            ex.close();
        });
        server.start();
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/app-2.apk";
    }

    private static void release(int version) throws Exception {
        StandIn.serve("releases.properties", PKG + ".version=" + version + "\n" + PKG + ".url="
                + StandIn.server().url("/app-2.apk") + "\n" + PKG + ".des=修复若干问题\n");
    }

    private static Button about() {
        return Robolectric.buildActivity(TallarexAbout.class).setup().get().findViewById(R.id.aboutupdate);
    }

    private Activity splash() throws Exception {
        MyApplicatioin.getKnifeInstance().setAgreed(true);
        shadowOf(app).grantPermissions(permission.READ_PHONE_STATE, permission.CAMERA,
                permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE);
        Activity splash = Robolectric.buildActivity(SplashActivity2.class).setup().get();
        finishChecks();
        return splash;
    }

    private static void check(Button button) throws Exception {
        button.performClick();
        assertEquals("正在检查...", button.getText().toString());
        finishChecks();
    }

    private static void finishChecks() throws Exception {
        join(UpdateManager.UpdateThread.class);
        ShadowLooper.idleMainLooper();
    }

    private static void join(Class<? extends Thread> type) throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (type.isInstance(t)) t.join(20_000);
        }
    }

    private static List<String> checks() throws Exception {
        return StandIn.server().requests().stream()
                .filter(r -> r.startsWith("GET /api_update/index?")).collect(Collectors.toList());
    }

    private static String lastCheck() throws Exception {
        List<String> all = checks();
        return all.get(all.size() - 1);
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The next started service with a download (the bare ones are skipped). */
    private Intent downloadStarted() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.hasExtra("sWebPage")) return i;
        }
        return null;
    }

    /** ToastUtils shows from a thread of its own: waits up to 10 s for the text. */
    private static void awaitToast(String text) throws Exception {
        for (int i = 0; i < 500 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** Starts the service as UpdateManager does, with a download from the stand-in; waits for its thread. */
    private UpdateDownloadService download(String url) throws Exception {
        Intent intent = new Intent(app, UpdateDownloadService.class)
                .putExtra("sWebPage", url).putExtra("sProductDisplayName", "心率");
        UpdateDownloadService s =
                Robolectric.buildService(UpdateDownloadService.class, intent).create().startCommand(0, 1).get();
        join(UpdateDownloadService.DownloadThread.class);
        return s;
    }

    /** The download notification as shown (its RemoteViews applied), running messages until there is one. */
    private View notification() {
        for (int i = 0; i < 10 && nm.getActiveNotifications().length == 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return nm.getActiveNotifications()[0].getNotification().contentView.apply(app, null);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
