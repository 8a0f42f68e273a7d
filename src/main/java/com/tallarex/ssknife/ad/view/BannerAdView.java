/*
 * Loads a banner ad into a given container once that container has been laid out, and passes the
 * loader's events to the caller's AdStatusCallback as status codes. The constructor posts the
 * setup to the container's queue, checks whether ads are enabled, then creates a BannerAd whose
 * listener forwards statuses. release marks the view as released and destroys the loader if one
 * exists.
 */
package com.tallarex.ssknife.ad.view;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;

import com.tallarex.ssknife.ad.listener.AdEventListener;
import com.tallarex.ssknife.ad.callback.AdStatusCallback;
import com.tallarex.ssknife.ad.loader.AdAvailabilityChecker;
import com.tallarex.ssknife.ad.loader.BannerAd;
import com.tallarex.ssknife.ad.util.AdUtils;

public class BannerAdView {
    private Activity activity;
    ViewGroup container;
    BannerAd bannerLoader;
    String adId;
    int height = 0;
    int width = 0;
    int loadMode;
    AdStatusCallback callback;
    private Button closeButton;
    boolean released = false;

    /**
     * loadMode picks the loading call: 0 uses load and 1 uses loadAlternate. Any other value
     * creates the loader without loading anything.
     */
    public BannerAdView(Activity activity, final ViewGroup container, AdStatusCallback callback, int loadMode, String posId) {
        this.activity = activity;
        this.container = container;
        adId = posId;
        this.callback = callback;
        this.loadMode = loadMode;
        // Posting defers the setup to a later pass of the UI queue, by which point the container's
        // size has normally been measured rather than still being 0.
        container.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                height = container.getHeight();
                width = container.getWidth();
                AdAvailabilityChecker adAvailabilityChecker = new AdAvailabilityChecker();
                if (adAvailabilityChecker.isAdEnabled(BannerAdView.this.activity)) {
                    loadBanner(BannerAdView.this.activity);
                } else {
                    // With ads disabled, the caller gets status 5 and no loader is created, so
                    // release has nothing to destroy.
                    BannerAdView.this.callback.onAdStatus(5, false);
                }
            }
        });
    }

    private void loadBanner(final Context context) {
        bannerLoader = new BannerAd(context, container, "banner", adId, new AdEventListener() {
            @Override
            public void onEvent(int status, Boolean hasAd) {
                Log.e("test", "status:" + status);
                switch (status) {
                    // Status 10 reports the event and then falls through into case 11, so both 10
                    // and 11 pass hasAd on. Every other status is sent with hasAd false.
                    case 10:
                        AdUtils.reportAdEvent(context);
                    case 11:
                        BannerAdView.this.callback.onAdStatus(status, hasAd);
                        break;
                    default:
                        BannerAdView.this.callback.onAdStatus(status, false);
                        break;
                }
            }

            @Override
            public void onAction(int statusCode) {
                Log.e("tttt", "status:" + statusCode);
                // Of the action codes, only 15 reaches the callback, and always with false. Codes
                // 14, 16, 17 and any others are dropped.
                switch (statusCode) {
                    case 14:
                    case 16:
                    case 17:
                        break;
                    case 15:
                        BannerAdView.this.callback.onAdStatus(statusCode, false);
                        break;
                }
            }
        });
        if (loadMode == 0) {
            bannerLoader.load();
        } else if (loadMode == 1) {
            bannerLoader.loadAlternate();
        }
    }

    public void release() {
        if (closeButton != null) {
            closeButton = null;
        }
        // Before the posted setup has run, bannerLoader is still null and destroy is skipped;
        // the setup then loads nothing.
        released = true;
        if (bannerLoader != null) {
            bannerLoader.destroy();
        }
    }
}
