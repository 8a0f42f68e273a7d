package com.tallarex.ssknife.ad.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tallarex.ssknife.ad.util.AppInfoStore;
import com.tallarex.ssknife.ad.util.HttpUtil;

/**
 * Opened from the "installed" notification: starts the app named by the "pkg" extra, pings its
 * app-opened reports ("apps_active", one url a line) and closes.
 */
public class NoteActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String pkg = getIntent().getStringExtra("pkg");
        if (pkg != null) {
            Intent launch = getPackageManager().getLaunchIntentForPackage(pkg);
            if (launch != null) {
                startActivity(launch);
                for (String url : AppInfoStore.getAppInfo(this, "apps_active", pkg).split("\n")) {
                    if (!url.isEmpty()) {
                        HttpUtil.pingUrl(url);
                    }
                }
            }
        }
        finish();
    }
}
