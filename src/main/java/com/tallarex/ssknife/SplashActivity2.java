/*
 * Runs the launch screen. On first run it shows an agreement dialog and saves acceptance in the
 * shared session. It then checks four runtime permissions, and only when all are granted does it
 * start the splash ad, a banner ad, an update check and the update download service. Ad status
 * callbacks either go straight to MainActivity or switch to a countdown that can be skipped, or
 * tapped to open a WeChat mini program. Most paths end by starting MainActivity and finishing;
 * declining the agreement or a permission finishes without it.
 */
package com.tallarex.ssknife;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.stats.agent.Analytics;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tallarex.ssknife.ad.loader.BannerAd;
import com.tallarex.ssknife.ad.callback.AdStatusCallback;
import com.tallarex.ssknife.ad.view.AgreementDialog;
import com.tallarex.ssknife.ad.view.SplashAdView;
import com.tallarex.ssknife.heartbeat.LauncherColorHelper;
import com.tallarex.ssknife.heartbeat.MainActivity;
import com.tallarex.ssknife.heartbeat.MyApplicatioin;
import com.tallarex.ssknife.heartbeat.R;
import com.tallarex.ssknife.heartbeat.ToastHelper;
import com.tallarex.ssknife.heartbeat.UpdateDownloadService;
import com.tallarex.ssknife.heartbeat.UpdateManager;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity2 extends Activity {
    /**
     * Created only in startAds, so it stays null until every permission is granted;
     * showSkipCountdown and onDestroy check for null before releasing it.
     */
    private SplashAdView adView;

    /**
     * Refilled by each checkPermissions call with the entries of requiredPermissions not yet
     * granted; cleared first so repeated calls do not duplicate entries.
     */
    List<String> deniedPermissions =new ArrayList<String>() ;
    String[] requiredPermissions= new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
    };
    /**
     * Set by onRequestPermissionsResult when any result is denied, and read right after to choose
     * between closing the screen and calling startAds.
     */
    boolean permissionDenied=false;

    private TextView countdownText;
    private RelativeLayout splashLayout;
    private CountDownTimer countDownTimer;
    /**
     * Application-wide store from MyApplicatioin; holds the agreement, user name, ad-click and
     * splash flags that this screen reads and writes.
     */
    private AppStore session;

    /**
     * Confirming saves the agreement so later launches go from onCreate straight to
     * checkPermissions; cancelling finishes the activity with nothing else started.
     */
    private void showAgreementDialog(){
        final AgreementDialog dialog = new AgreementDialog(this);
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissions();
                dialog.dismiss();
                session.setAgreed(true);
            }
        });
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Reached from checkPermissions or onRequestPermissionsResult once every permission is
     * granted. Besides the splash ad it loads a banner, checks for updates and starts
     * UpdateDownloadService, so none of these run if a permission is refused.
     */
    private void startAds() {
        adView = new SplashAdView(this, splashLayout, new AdStatusCallback() {
            @Override
            public void onAdStatus(int status, Boolean isCached) {
                Log.e("1111", "status:" + status);
                // Statuses 10 and 11 are ignored, 12 and 14 go straight to MainActivity, and 0
                // through 5 switch to the skippable countdown; any other value leaves the screen
                // as it is.
                if (status == 10) {
                    return;
                } else if (status == 11) {
                    return;
                } else if (status == 12) {
                    startActivity(new Intent(SplashActivity2.this, MainActivity.class));
                    SplashActivity2.this.finish();
                    return;
                } else if (status == 0 || status == 1 || status == 2 || status == 3 ||
                        status == 4 || status == 5) {
                    showSkipCountdown();
                } else if (status == 14) {
                    startActivity(new Intent(SplashActivity2.this, MainActivity.class));
                    SplashActivity2.this.finish();
                }
            }
        }, "heartbeat_ut1");

        BannerAd bannerAd = new BannerAd(this, "banner", "heartbeat_ut2");
        bannerAd.load();

        UpdateManager mgr = new UpdateManager(this, getResources().getString(R.string.app_name), "SwissArmyKnife", false);
        mgr.checkForUpdate();

        startUpdateService();
    }

    /**
     * Releases the ad view and replaces it with a countdown. Tapping the layout tries the WeChat
     * mini program and tapping the countdown text skips; on both routes the timer's onFinish opens
     * MainActivity, though the layout tap does so only when WeChat is installed.
     */
    private void showSkipCountdown() {
        if (adView != null) {
            adView.release();
        }
        startCountdown();
        countdownText.setVisibility(View.VISIBLE);
        splashLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                splashLayout.setClickable(false);
                launchWechatMiniProgram();
                splashLayout.setClickable(true);
            }
        });

        countdownText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.onEvent(SplashActivity2.this, "skip");
                // Cancelling first stops further ticks so the timer cannot also fire onFinish; the
                // direct onFinish call then navigates at once.
                countDownTimer.cancel();
                countDownTimer.onFinish();
            }
        });

    }

    private void startCountdown() {
        // Ticks arrive near 5500, 4500, 3500, 2500 and 1500 ms left, which onTick shows as 5, 4,
        // 3, 2 and 1.
        countDownTimer = new CountDownTimer(5500, 1000) {
            @Override
            public void onFinish() {
                startActivity(new Intent(SplashActivity2.this, MainActivity.class));
                SplashActivity2.this.finish();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the remainder, for example 3490 ms left gives 3490 / 1000
                // = 3.
                countdownText.setText("跳过(" + String.valueOf(millisUntilFinished / 1000) + ")");
            }
        };
        countDownTimer.start();
    }

    /**
     * Only when the package com.tencent.mm is installed is the timer stopped and MainActivity
     * opened before the request is sent; otherwise an analytics event and a short toast appear and
     * the countdown keeps running.
     */
    private void launchWechatMiniProgram() {
        String packageName = "com.tencent.mm";
        if (LauncherColorHelper.isPackageInstalled(this, packageName)) {

            Analytics.onEvent(this,"splashWechatInstalled");

            // onFinish starts MainActivity and finishes this activity, but execution continues and
            // sendWechatRequest still runs in the same call.
            countDownTimer.cancel();
            countDownTimer.onFinish();
            sendWechatRequest();

        } else {

            Analytics.onEvent(this,"splashWechatNotInstalled");

            ToastHelper.makeToast(this, "请安装微信", 1000).show();
        }
    }

    /**
     * Builds a WXLaunchMiniProgram request whose userName comes from session and whose path
     * carries fixed query parameters, then hands it to IWXAPI.sendReq.
     */
    private void sendWechatRequest() {
        String AppId = "YOUR_WECHAT_APP_ID";
        IWXAPI api = WXAPIFactory.createWXAPI(this, AppId);

        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = session.getUserName();
        String path = "pages/index/index?ch=ssk1&aldad=37ac146d";

        req.path = path;
        req.miniprogramType = 0;// 正式版
        api.sendReq(req);
    }

    /**
     * Requests only the missing permissions, under request code 1001 which
     * onRequestPermissionsResult checks, or calls startAds at once when none are missing. For
     * example, if only CAMERA is denied, the system dialog asks for CAMERA alone.
     */
    private void checkPermissions(){

        deniedPermissions.clear();
        for(int i=0;i<requiredPermissions.length;i++){
            if(ContextCompat.checkSelfPermission(this, requiredPermissions[i])!=PackageManager.PERMISSION_GRANTED){
                deniedPermissions.add(requiredPermissions[i]);
            }
        }

        if(deniedPermissions.size()>0){
            ActivityCompat.requestPermissions(this, deniedPermissions.toArray(new String[deniedPermissions.size()]),1001);
        }else {
            startAds();
        }
    }

    public void startUpdateService(){
        Intent intent = new Intent(this, UpdateDownloadService.class);
        startService(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Views are bound before checkPermissions can reach startAds, whose callbacks use
        // splashLayout and countdownText.
        splashLayout = (RelativeLayout) findViewById(R.id.cl_splash);
        countdownText = (TextView) findViewById(R.id.tv_countdown);
        session = MyApplicatioin.getKnifeInstance();
        session.setUserName("");

        if(session.isAgreed()){
            checkPermissions();
        }else {
            showAgreementDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears Glide's in-memory image cache for the whole application when this screen is
        // destroyed.
        Glide.get(getApplicationContext()).clearMemory();

        // 标识不再处于开屏页面
        session.setOnSplash(false);
        // Timer and ad may still be null if the activity closes before startAds runs or before a
        // countdown status arrives.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (adView != null) {
            adView.release();
        }
    }

    @Override
    protected void onPause() {

        Analytics.onPause(this);

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for code 1001 are scanned, and the first denied entry ends the loop.
        if(requestCode==1001){
            for(int i=0;i<grantResults.length;i++){
                if(grantResults[i]==PackageManager.PERMISSION_DENIED){
                    permissionDenied=true;
                    break;
                }
            }
        }
        if(permissionDenied){
            Toast.makeText(this, R.string.no_permission_info, Toast.LENGTH_SHORT).show();
            // Sleeps about one second on a worker thread, leaving the toast visible, then posts
            // finish back to the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }).start();
        }else {
            startAds();
        }
    }

    @Override
    protected void onResume() {

        Analytics.onResume(this);

        // When session reports an ad click, returning to this screen moves straight on to
        // MainActivity instead of waiting on the splash flow.
        if (session.isAdClicked()){
            startActivity(new Intent(SplashActivity2.this, MainActivity.class));
            SplashActivity2.this.finish();
        }
        super.onResume();
    }
}
