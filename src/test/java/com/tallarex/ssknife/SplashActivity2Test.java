/*
 * Robolectric tests of the launcher's first run and exit paths: the agreement dialog and its two
 * links, the permission request, and what refusing or denying does; then the countdown that opens
 * MainActivity, taps on the countdown and the splash, and the return from a clicked ad. The tests
 * share app state through MyApplicatioin.getKnifeInstance(), so each sets the agreed flag it
 * depends on. countdownSplash builds an agreed, fully granted launch and waits for the countdown,
 * and poll drives the main looper while asynchronous work completes. Network calls go to the
 * run-wide StandIn server, whose request log is read from an offset so a test sees only its own
 * calls.
 */
package com.tallarex.ssknife;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.tallarex.ssknife.ad.view.AgreementDialog;
import com.tallarex.ssknife.ad.view.ProtocolWebviewActivity;
import com.tallarex.ssknife.heartbeat.MainActivity;
import com.tallarex.ssknife.heartbeat.MyApplicatioin;
import com.tallarex.ssknife.heartbeat.R;
import com.tallarex.ssknife.heartbeat.UpdateDownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivity2Test {
    /**
     * The exact order in which the activity asks for permissions; assertArrayEquals compares
     * position by position, so reordering breaks the request check.
     */
    private static final String[] PERMS = {READ_PHONE_STATE, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA};
    private final Application app = RuntimeEnvironment.getApplication();

    @Test // issue A
    public void firstLaunchShowsAgreementAndLaunchAfterAgreeingDoesNot() {
        Robolectric.buildActivity(SplashActivity2.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AgreementDialog && dialog.isShowing());
        dialog.findViewById(R.id.widget_ok).performClick();
        // After agreeing, a second launch must add no dialog: the count of shown dialogs stays at
        // the one from the first launch.
        Robolectric.buildActivity(SplashActivity2.class).setup();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test // job 1: links, agree, permissions asked, a denial closes the app
    public void agreementLinksOpenTheirPagesAgreeingAsksPermissionsAndADenialCloses() {
        SplashActivity2 splash = Robolectric.buildActivity(SplashActivity2.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(R.id.widget_contentTextView);
        Spanned s = (Spanned) text.getText();
        ClickableSpan[] links = s.getSpans(0, s.length(), ClickableSpan.class);
        // Exactly two clickable spans; each click starts ProtocolWebviewActivity, which is then
        // built from that started intent so its title can be read.
        assertEquals(2, links.length);
        for (ClickableSpan link : links) {
            link.onClick(text);
            Activity page = Robolectric.buildActivity(ProtocolWebviewActivity.class,
                    shadowOf(splash).getNextStartedActivity()).setup().get();
            String title = ((TextView) page.findViewById(R.id.txt_title)).getText().toString();
            // The linked text must be the page title inside 《》, e.g. a page titled X is reached
            // from the text 《X》.
            assertEquals(s.subSequence(s.getSpanStart(link), s.getSpanEnd(link)).toString(), "《" + title + "》");
        }

        dialog.findViewById(R.id.widget_ok).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(MyApplicatioin.getKnifeInstance().isAgreed());
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // The request code must be 1001, the same code that is passed back in the result below.
        assertEquals(1001, request.requestCode);
        assertArrayEquals(PERMS, request.requestedPermissions);

        // A single denied entry, the second one here, is enough: the toast appears at once, but
        // the activity is not finishing yet.
        splash.onRequestPermissionsResult(1001, PERMS, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.no_permission_info), ShadowToast.getTextOfLatestToast());
        assertFalse(splash.isFinishing());
        // Finishing happens later on the main looper, so poll keeps idling it until isFinishing
        // turns true or the limit runs out.
        assertTrue(poll(splash::isFinishing));
    }

    @Test // job 1: refusing closes the app
    public void refusingTheAgreementClosesTheApp() {
        SplashActivity2 splash = Robolectric.buildActivity(SplashActivity2.class).setup().get();
        // Cancel finishes the activity at once, leaves the agreed flag false and requests no
        // permission.
        ShadowDialog.getLatestDialog().findViewById(R.id.widget_cancel).performClick();
        assertTrue(splash.isFinishing());
        assertFalse(MyApplicatioin.getKnifeInstance().isAgreed());
        assertNull(shadowOf(splash).getLastRequestedPermission());
    }

    @Test // job 1 (all granted: ads and update check) + job 2 (no ad: countdown to MainActivity)
    public void allGrantedStartsAdsAndUpdateCheckAndWithoutAdTheCountdownOpensMain() throws Exception {
        StandInServer server = StandIn.server();
        // The server and its request log last for the whole run, so only requests after this
        // offset count as this test's.
        int before = server.requests().size();
        // Removing both ad lists means the media request finds no ad, so the launch goes on to the
        // countdown instead of showing an ad.
        new File(StandIn.FOLDER, "ads.json").delete();
        new File(StandIn.FOLDER, "ads-heartbeat_ut1.json").delete();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SplashActivity2 splash = countdownSplash(true);
        assertEquals(UpdateDownloadService.class.getName(),
                shadowOf(splash).getNextStartedService().getComponent().getClassName());
        // Both requests arrive asynchronously: the media fetch carrying posId heartbeat_ut1, and
        // the update check for the heartbeat package.
        assertTrue(poll(() -> {
            List<String> got = server.requests().subList(before, server.requests().size());
            return got.stream().anyMatch(r -> r.contains("/api/getMedia") && r.contains("posId=heartbeat_ut1"))
                    && got.stream().anyMatch(r -> r.contains("/api_update/index?package=com.tallarex.ssknife.heartbeat"));
        }));

        TextView countdown = splash.findViewById(R.id.tv_countdown);
        // After 2 s of looper time the label must read 跳过(n) with n from 1 to 4 and nothing has
        // started yet; 4 s more ends the countdown and opens MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(countdown.getText().toString().matches("跳过\\([1-4]\\)"));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertMainStarted(splash);
    }

    @Test // job 2: taps on the countdown and on the splash, return from a clicked ad
    public void tapsSkipToMainOrLaunchWechatAndReturnFromAdGoesToMain() throws Exception {
        SplashActivity2 splash = countdownSplash(false);
        splash.findViewById(R.id.tv_countdown).performClick();
        assertMainStarted(splash);

        splash = countdownSplash(false);
        // With the target package absent, a tap on the splash shows a hint in the custom toast
        // layout's tv_toast_msg and starts nothing.
        splash.findViewById(R.id.cl_splash).performClick();
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_msg);
        assertEquals("请安装微信", toast.getText().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Installing the package gets the tap past the install check; sending then fails the
        // signature check, which is only logged, and the activity goes on to MainActivity with no
        // new toast.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature("00")};
        shadowOf(app.getPackageManager()).installPackage(wechat);
        int toasts = ShadowToast.shownToastCount();
        ShadowLog.clear();
        splash.findViewById(R.id.cl_splash).performClick();
        assertMainStarted(splash);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null
                && l.msg.contains("sendReq failed for wechat app signature check failed")));

        // A fresh launch starts nothing by itself; once the ad-clicked flag is set, pause then
        // resume sends it to MainActivity, which is how the return from a clicked ad is simulated.
        ActivityController<SplashActivity2> back = Robolectric.buildActivity(SplashActivity2.class).setup();
        assertNull(shadowOf(back.get()).getNextStartedActivity());
        MyApplicatioin.getKnifeInstance().setAdClicked(true);
        back.pause().resume();
        assertMainStarted(back.get());
    }

    /** An agreed launch with all permissions granted, run until the skip countdown shows. */
    private SplashActivity2 countdownSplash(boolean online) throws Exception {
        // Starts the shared server and points the app at it before launch, also for offline runs.
        StandIn.server();
        MyApplicatioin.getKnifeInstance().setAgreed(true);
        shadowOf(app).grantPermissions(PERMS);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) {
            // A null active network makes the device appear offline.
            shadowOf(cm).setActiveNetworkInfo(null);
        }
        SplashActivity2 splash = Robolectric.buildActivity(SplashActivity2.class).setup().get();
        // The countdown becomes visible only after asynchronous work, so it is polled rather than
        // checked once.
        assertTrue(poll(() -> splash.findViewById(R.id.tv_countdown).getVisibility() == View.VISIBLE));
        return splash;
    }

    private static void assertMainStarted(Activity splash) {
        // getNextStartedActivity consumes the intent it returns, so each check sees the next
        // activity started since the previous check.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /**
     * Up to 500 rounds of idling the main looper then sleeping 20 ms, about 10 s in total; it
     * returns the final check so the caller asserts on it, instead of failing here.
     */
    private static boolean poll(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return done.getAsBoolean();
    }
}
