/*
 * Shows the app's version name and lets the user leave, start an update, or open one of three text
 * links in ProtocolWebviewActivity. onCreate reads the version from PackageManager and wires every
 * click handler. The update handler runs an UpdateManager check and then starts
 * UpdateDownloadService. Analytics is told about each resume and pause.
 */
package com.tallarex.ssknife.heartbeat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.stats.agent.Analytics;
import com.tallarex.ssknife.ad.view.ProtocolWebviewActivity;

/**
 * 关于页面
 */
public class TallarexAbout extends Activity {


    Button homeButton;
    public static Button updateButton;
    private TextView versionText, privacyText, serviceText, noticeText;
    private String versionName;

    /**
     * Starts UpdateDownloadService; the intent names only the target class.
     */
    private void startUpdateService() {
        Intent mServiceIntent = new Intent(this, UpdateDownloadService.class);
        startService(mServiceIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tallarex_about);
        // 检测版本相关信息
        try {
            PackageManager pm = getPackageManager();
            PackageInfo packInfo = pm.getPackageInfo(getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionText = (TextView) findViewById(R.id.appversion);
        homeButton = (Button) findViewById(R.id.abouthome);
        updateButton = (Button) findViewById(R.id.aboutupdate);

        // If the package lookup failed, the exception was only logged and versionName keeps its
        // earlier value, null on a fresh instance, so the label shows V followed by null.
        versionText.setText("V" + versionName);

        homeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes only this screen, returning to whatever started it.
                TallarexAbout.this.finish();
            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The colour and text change first, so the user sees that the update has begun
                // while the check and the service start run.
                updateButton.setTextColor(Color.parseColor("#3ea6df"));
                updateButton.setText(getString(R.string.updating));
                // Each tap builds a new UpdateManager with the app name, a fixed product string
                // and true, runs its check, then starts the download service.
                UpdateManager manager = new UpdateManager(
                        TallarexAbout.this,
                        getResources().getString(R.string.app_name),
                        "SwissArmyKnife",
                        true);
                // 检查软件更新
                manager.checkForUpdate();
                startUpdateService();
            }
        });


        privacyText = (TextView) findViewById(R.id.text_privacy);
        serviceText = (TextView) findViewById(R.id.text_service);
        noticeText = (TextView) findViewById(R.id.text_notice);

        // All three links open the same web view screen and differ only in the "url" extra they
        // pass.
        serviceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(TallarexAbout.this, ProtocolWebviewActivity.class);
                intent.putExtra("url", "http://t.app-site.example/user-notice.html");
                startActivity(intent);
            }
        });

        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(TallarexAbout.this, ProtocolWebviewActivity.class);
                intent.putExtra("url", "http://t.app-site.example/member-notice.html");
                startActivity(intent);
            }
        });

        noticeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(TallarexAbout.this, ProtocolWebviewActivity.class);
                intent.putExtra("url", "http://legal.example/connect.html");
                startActivity(intent);
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        Analytics.onPause(TallarexAbout.this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.onResume(TallarexAbout.this);
    }
}
