package com.tallarex.ssknife;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide app state, built once by MyApplicatioin. The agreement choice and the stored ad
 * config are kept across launches; the other values live as long as the process.
 */
public class AppStore {
    private SharedPreferences prefs;
    private String userName;
    private boolean onSplash = true;
    private boolean adClicked = false;

    public AppStore(Context context) {
        prefs = context.getSharedPreferences("app_store", Context.MODE_PRIVATE);
    }

    public boolean isAgreed() {
        return prefs.getBoolean("agreed", false);
    }

    public void setAgreed(boolean agreed) {
        prefs.edit().putBoolean("agreed", agreed).commit();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setOnSplash(boolean onSplash) {
        this.onSplash = onSplash;
    }

    // Set when an ad click leaves the app, so the splash goes on to MainActivity on return.
    public boolean isAdClicked() {
        return adClicked;
    }

    public void setAdClicked(boolean adClicked) {
        this.adClicked = adClicked;
    }

    public String getAdConfig() {
        return prefs.getString("ad_config", null);
    }

    public void setAdConfig(String adConfig) {
        prefs.edit().putString("ad_config", adConfig).commit();
    }
}
