package com.tallarex.ssknife.ad.view;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.tallarex.ssknife.ad.callback.AdStatusCallback;
import com.tallarex.ssknife.ad.listener.AdEventListener;
import com.tallarex.ssknife.ad.service.AdLoader;

/**
 * The open-screen ad: loads at once into the given layout and passes every AdLoader status and
 * action code to the callback.
 */
public class SplashAdView {
    AdLoader adLoader;

    public SplashAdView(Activity activity, RelativeLayout container, final AdStatusCallback callback, String posId) {
        adLoader = new AdLoader(activity, container, "open_screen", posId, new AdEventListener() {
            @Override
            public void onEvent(int status, Boolean flag) {
                callback.onAdStatus(status, flag);
            }

            @Override
            public void onAction(int code) {
                callback.onAdStatus(code, false);
            }
        });
        adLoader.sendEmptyMessage(1);
    }

    public void release() {
        adLoader.sendEmptyMessage(6);
    }
}
