/*
 * Robolectric tests for HomePage, the launcher page of a tool family. They cover tile icons and
 * launches for installed tools, the CustomDialog offered for missing ones, the about entries, the
 * WeChat mini program launch, and how store links depend on the default locale. TILES and SUFFIX
 * are parallel arrays with the same index, and the last entry is this app's own package. Packages
 * and market resolvers are registered in the shadow PackageManager by install and resolveMarket.
 * Tests that change Locale's default rely on restoreLocale to put it back after each test.
 */
package com.tallarex.ssknife.heartbeat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
    /**
     * The store page URL is this prefix followed by a SUFFIX entry, or by "all" for the page
     * listing every tool.
     */
    private static final String PLAY = "https://play.google.com/store/apps/details?id=com.tallarex.ssknife.";
    /**
     * Each installed tool is launched through this class name inside its own package.
     */
    private static final String SPLASH = "com.tallarex.ssknife.SplashActivity2";
    /** layout, button, installed icon, name; the package suffixes follow */
    private static final int[][] TILES = {
            {R.id.torchlayout, R.id.torchbtn, R.drawable.sdt_icon_down, R.string.torch},
            {R.id.compasslayout, R.id.compassbtn, R.drawable.znz_icon_down, R.string.compass},
            {R.id.gradienterlayout, R.id.gradienterbtn, R.drawable.spy_icon_down, R.string.gradienter},
            {R.id.picturelayout, R.id.picturebtn, R.drawable.gh_icon_down, R.string.handingpaint},
            {R.id.heavyverticallayout, R.id.heavyverticalbtn, R.drawable.qc_icon_down, R.string.heavyvertical},
            {R.id.rulerlayout, R.id.rulerbtn, R.drawable.zc_icon_down, R.string.ruler},
            {R.id.magnifierlayout, R.id.magnifierbtn, R.drawable.fdj_icon_down, R.string.mangnifier},
            {R.id.highlayout, R.id.highbtn, R.drawable.gdcl_icon_down, R.string.high},
            {R.id.alarmlayout, R.id.alarmbtn, R.drawable.jl_icon_down, R.string.alarm},
            {R.id.noiselayout, R.id.noisebtn, R.drawable.zycs_icon_down, R.string.noise},
            {R.id.protractorlayout, R.id.protractorbtn, R.drawable.ljq_icon_down, R.string.protractor},
            {R.id.heartlayout, R.id.heartbtn, R.drawable.xl_icon_down, R.string.heartbeat}}; // this app
    /**
     * Must stay in the same order as TILES, since tests pair TILES[i] with SUFFIX[i].
     */
    private static final String[] SUFFIX = {"torch", "compass", "gradienter", "handlepaint", "heavyvertical",
            "ruler", "magnifier", "high", "alarm", "noise", "protractor", "heartbeat"};
    private final Application app = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test // job 3: an installed tool's tile shows its icon and launches the tool's splash
    public void installedToolTilesLaunchTheirTool() {
        for (String suffix : SUFFIX) {
            // All twelve packages are installed, including this app, so every tile takes the
            // installed path.
            install("com.tallarex.ssknife." + suffix);
        }
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        for (int i = 0; i < TILES.length; i++) {
            // An installed tool's button background is its icon from TILES column 2. A tile click
            // starts that package's splash, and the page finishes.
            assertEquals(TILES[i][2], shadowOf(home.findViewById(TILES[i][1]).getBackground()).getCreatedFromResId());
            home.findViewById(TILES[i][0]).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals("com.tallarex.ssknife." + SUFFIX[i], next.getComponent().getPackageName());
            assertEquals(SPLASH, next.getComponent().getClassName());
        }
        assertTrue(home.isFinishing());
    }

    @Test // job 3: a missing tool's tile offers its store page, all tools, or close
    public void missingToolTilesOpenTheInstallDialog() {
        Locale.setDefault(Locale.US);
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        for (int i = 0; i < TILES.length - 1; i++) { // all but the heart tile: this app is installed
            home.findViewById(TILES[i][0]).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof CustomDialog && dialog.isShowing());
            assertTrue(((TextView) dialog.findViewById(R.id.message)).getText().toString()
                    .contains(app.getString(TILES[i][3])));
            assertNull(shadowOf(home).getNextStartedActivity());
            // The positive button closes the dialog and opens the store page of the tile's own
            // tool.
            dialog.findViewById(R.id.positiveButton).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(PLAY + SUFFIX[i], shadowOf(home).getNextStartedActivity().getDataString());
        }
        // The negative button opens the page for all tools.
        assertEquals(PLAY + "all", storeLink(home, R.id.negativeButton));
        home.findViewById(R.id.torchlayout).performClick();
        // The close button dismisses the dialog without starting anything and leaves the page
        // running.
        ShadowDialog.getLatestDialog().findViewById(R.id.closeButton).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
    }

    @Test // job 3: about button and icon; without a banner ad the page launches the mini program
    public void aboutOpensAboutPageAndWithoutBannerThePageLaunchesWechat() {
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        // Idling lets posted work run before the about icon is looked up as the last child of the
        // root layout.
        ShadowLooper.idleMainLooper();
        ViewGroup root = home.findViewById(R.id.relativeLayout1);
        home.findViewById(R.id.uiabout).performClick();
        assertStarted(home, TallarexAbout.class);
        ImageView icon = (ImageView) root.getChildAt(root.getChildCount() - 1);
        assertEquals(R.drawable.btn_about_n, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon.performClick();
        assertStarted(home, TallarexAbout.class);

        // Tapping the root without WeChat installed shows the toast; after com.tencent.mm is
        // installed, no new toast appears.
        root.performClick();
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_msg);
        assertEquals("请安装微信", toast.getText().toString());
        install("com.tencent.mm");
        int toasts = ShadowToast.shownToastCount();
        root.performClick();
        assertEquals(toasts, ShadowToast.shownToastCount());
        // The WeChat SDK itself rejects the request, because the package from install carries only
        // the test signature.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null
                && l.msg.contains("sendReq failed for wechat app signature check failed")));
    }

    @Test // rules: getLanguageTag's zh-CN/zh-TW tags pick market:// when it resolves, else the Play URL
    public void storeLinkFollowsLanguageTagAndMarketResolution() {
        // With a Simplified Chinese locale and no market app resolving, the positive button opens
        // nothing.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        assertNull(storeLink(home, R.id.positiveButton)); // no market app: nothing opens
        resolveMarket("com.tallarex.ssknife.torch");
        resolveMarket("com.tallarex.android.knife.free");
        assertEquals("market://details?id=com.tallarex.ssknife.torch", storeLink(home, R.id.positiveButton));
        assertEquals("market://details?id=com.tallarex.android.knife.free", storeLink(home, R.id.negativeButton));
        Locale.setDefault(Locale.TRADITIONAL_CHINESE);
        assertEquals("market://details?id=com.tallarex.ssknife.torch", storeLink(home, R.id.positiveButton));
        // zh-HK and pt-BR fall back to the Play URLs even though market intents still resolve.
        for (Locale other : new Locale[]{new Locale("zh", "HK"), new Locale("pt", "BR")}) {
            Locale.setDefault(other);
            assertEquals(PLAY + "torch", storeLink(home, R.id.positiveButton));
            assertEquals(PLAY + "all", storeLink(home, R.id.negativeButton));
        }
    }

    /**
     * Opens the torch tile's dialog and taps the given button. It returns the data of the next
     * started activity, or null if none started, and consumes that activity from the shadow queue.
     */
    private static String storeLink(HomePage home, int button) {
        home.findViewById(R.id.torchlayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        return next == null ? null : next.getDataString();
    }

    private void resolveMarket(String pkg) {
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.market";
        store.activityInfo.name = "com.example.market.Details";
        // Registers the ResolveInfo for exactly the intent HomePage.getMarketIntent builds, so a
        // query for that intent finds an activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(HomePage.getMarketIntent(app, pkg), store);
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // One fixed signature is enough for the package to count as installed.
        info.signatures = new Signature[]{new Signature("00")};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void assertStarted(Activity from, Class<?> page) {
        // Consumes the next started activity, so consecutive calls each check a new start.
        assertEquals(page.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }
}
