/*
 * Shows the web page named by the intent extra "url" in a WebView, under a title chosen from that
 * address, with a back button that finishes the activity.
 */
package com.tallarex.ssknife.ad.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallarex.ssknife.heartbeat.R;

public class ProtocolWebviewActivity extends Activity {

    private ImageView backButton;
    private TextView titleView;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol);
        backButton = (ImageView) findViewById(R.id.ic_back);
        titleView = (TextView) findViewById(R.id.txt_title);
        webView = (WebView) findViewById(R.id.webview);
        String url = getIntent().getStringExtra("url");
        // The title is chosen by exact string match on the two agreement addresses that
        // AgreementDialog links to. Any other address gets the third title.
        if (url.equals("http://t.app-site.example/member-notice.html")) {
            titleView.setText("隐私政策");
        } else if (url.equals("http://t.app-site.example/user-notice.html")) {
            titleView.setText("用户协议");
        } else {
            titleView.setText("意见反馈");
        }
        // A plain WebViewClient keeps link navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
