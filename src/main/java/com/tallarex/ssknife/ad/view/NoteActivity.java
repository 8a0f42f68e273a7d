package com.tallarex.ssknife.ad.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from the "installed" notification: starts the app named by the "pkg" extra and closes.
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
            }
        }
        finish();
    }
}
