package com.tallarex.ssknife.ad.view;

import android.app.Activity;
import android.os.Message;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tallarex.ssknife.ad.service.AdLoader;

/**
 * Shows an html or web ad in a WebView that fills the ad container. AdDisplayTask sends no shown
 * message for it, so this view sends its own (arg1 10, arg2 88), which makes AdLoader add the
 * default close button.
 */
public class ExpandWebView {
    WebView webView;

    public ExpandWebView(Activity activity, RelativeLayout container, String content, AdLoader handler) {
        webView = new WebView(activity);
        container.addView(webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // a url is loaded, anything else is the ad's html
        if (URLUtil.isNetworkUrl(content)) {
            webView.loadUrl(content);
        } else {
            webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        }
        Message msg = Message.obtain();
        msg.what = 5;
        msg.arg1 = 10;
        msg.arg2 = 88;
        msg.obj = 0f;
        handler.sendMessage(msg);
    }

    public void release() {
        webView.destroy();
    }
}
