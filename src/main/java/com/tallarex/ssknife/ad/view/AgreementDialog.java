/*
 * Shows a bottom-styled dialog that asks the user to accept the service agreement and the privacy
 * policy, with cancel and confirm buttons. Callers set the button listeners before the dialog is
 * shown. onCreate renders HTML text and then replaces each HTML link with an AgreementLinkSpan, so
 * tapping a link opens ProtocolWebviewActivity with that link's address instead of using the
 * link's default handling.
 */
package com.tallarex.ssknife.ad.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tallarex.ssknife.heartbeat.R;

/**
 * 用户协议页*
 */
public class AgreementDialog extends Dialog {
    /**
     * Kept so the link spans can start ProtocolWebviewActivity from this dialog's context.
     */
    private Context context;

    public AgreementDialog(Context context) {
        super(context, R.style.MyDialogStyleBottom);
        this.context = context;
    }

    private View.OnClickListener cancelListener;

    /**
     * When no listener was set, each call builds a new listener that only dismisses the dialog.
     */
    public View.OnClickListener getCancelListener() {
        if (cancelListener == null) {
            return new View.OnClickListener() {
                @Override public void onClick(View v) {
                    dismiss();
                }
            };
        }
        return cancelListener;
    }

    public void setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    private View.OnClickListener confirmListener;

    public View.OnClickListener getConfirmListener() {
        return confirmListener;
    }

    public void setConfirmListener(View.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common);
        TextView contentTextview = findViewById(R.id.widget_contentTextView);
        Button cancel = findViewById(R.id.widget_cancel);
        Button ok = findViewById(R.id.widget_ok);
        cancel.setOnClickListener(getCancelListener());
        // The listeners are read here in onCreate, so the setters must be called before the dialog
        // is first shown. With no confirm listener set, the OK button gets none.
        ok.setOnClickListener(getConfirmListener());
        setCanceledOnTouchOutside(false);
        contentTextview.setText(Html.fromHtml("请您务必审慎阅读、充分理解“服务协议”和“隐私政策”各条款," + "为了软件的正常运行我们需要收集您的部分权限。你可以在“设置”中查看、变更、删除个人信息" + "并管理你的授权。<br>你可阅读<a href=\"http://t.app-site.example/user-notice.html\">《用户协议》</a>" + " 和<a href=\"http://t.app-site.example/member-notice.html\">《隐私政策》</a>了解详细信息。如您同意,请点击同意开始接受我们的服务。"));

        // LinkMovementMethod is what sends taps inside the text to its clickable spans.
        contentTextview.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text = contentTextview.getText();
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) contentTextview.getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            // The copy keeps the text, but clearSpans drops every span on it. Only the link spans
            // added below remain, each over the same start and end as the URLSpan it replaces.
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            style.clearSpans();
            for (URLSpan url : urls) {
                AgreementLinkSpan myURLSpan = new AgreementLinkSpan(url.getURL());
                style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            contentTextview.setText(style);
        }
    }

    /**
     * Holds one link address. On click it opens that address in ProtocolWebviewActivity under the
     * intent extra "url", which is the key that activity reads.
     */
    private class AgreementLinkSpan extends ClickableSpan {
        private String url;

        AgreementLinkSpan(String url) {
            this.url = url;
        }

        @Override public void onClick(View widget) {
            Intent intent = new Intent(context, ProtocolWebviewActivity.class);
            intent.putExtra("url", url);
            context.startActivity(intent);
        }
    }
}
