/*
 * Builds a themed dialog from a fixed layout. Callers set the title, message and button listeners
 * on the Builder, then call create. create inflates the layout, fills or hides its views from the
 * collected fields and returns the dialog without showing it. A button click only forwards to the
 * stored DialogInterface.OnClickListener, passing the dialog and its DialogInterface button
 * constant, so dismissing the dialog is up to the listener. Setters may run in any order, because
 * create reads the fields only when it is called; later setter calls do not change a dialog that
 * is already built.
 */
package com.tallarex.ssknife.heartbeat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomDialog extends Dialog {
    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Each field stays null until its setter runs. In create, a null button text hides that
     * button, and a null message leaves the layout's message view as it was inflated.
     */
    public static class Builder {
        private Context context;
        private DialogInterface.OnClickListener positiveListener, negativeListener, neutralListener;
        private String title;
        private String positiveText;
        private String negativeText;
        private View customView;
        private String message;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * 设置Dialog显示的内容
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * 设置带有确定按钮的对话框中按钮的显示内容和响应的点击事件
         *
         * @param listener     确定键的监听事件
         */
        public Builder setPositiveButton(String positiveText, DialogInterface.OnClickListener listener) {
            this.positiveText = positiveText;
            this.positiveListener = listener;
            return this;
        }

        public CustomDialog create() {
            // The dialog is created before any listener is wired, because each click handler
            // captures it as the final local dialog and passes it on as the DialogInterface
            // argument.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // 创建新的Dialog
            final CustomDialog dialog = new CustomDialog(context,
                    R.style.Dialog);

            View layout = inflater.inflate(R.layout.dialog_normal_layout, null);

            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            ((TextView) layout.findViewById(R.id.title)).setText(title);

            // A positive listener set without text is never attached, since wiring happens only
            // inside this branch. Text set without a listener shows a button that does nothing
            // when clicked.
            if (positiveText != null) {
                ((Button) layout.findViewById(R.id.positiveButton))
                        .setText(positiveText);

                if (positiveListener != null) {
                    ((Button) layout.findViewById(R.id.positiveButton))
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    positiveListener.onClick(dialog,
                                            BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.positiveButton).setVisibility(
                        View.GONE);
            }

            if (negativeText != null) {
                ((Button) layout.findViewById(R.id.negativeButton))
                        .setText(negativeText);

                if (negativeListener != null) {
                    ((Button) layout.findViewById(R.id.negativeButton))
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    negativeListener.onClick(dialog,
                                            BUTTON_NEGATIVE);
                                }
                            });
                }
            } else {
                // if no negative button just set the visibility to GONE
                layout.findViewById(R.id.negativeButton).setVisibility(
                        View.GONE);
            }

            // The close button only ever receives the listener. It is never hidden here, and its
            // label comes from the layout.
            if (neutralListener != null) {
                ((Button) layout.findViewById(R.id.closeButton))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                neutralListener.onClick(dialog, BUTTON_NEUTRAL);
                            }
                        });
            }

            // set the dialog body
            if (message != null) {
                ((TextView) layout.findViewById(R.id.message)).setText(message);
            } else if (customView != null) {
                // remove textview under title if use customView
                ((LinearLayout) layout.findViewById(R.id.content)).removeAllViews();
                // change LayoutParam to full
                ((LinearLayout) layout.findViewById(R.id.content)).addView(customView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            // By this point the body holds either the message text or, when only customView was
            // set, that view stretched to fill the content container. A non-null message always
            // takes precedence over customView.
            dialog.setContentView(layout);

            return dialog;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * 设置带有取消按钮的对话框中按钮的显示内容和响应的点击事件
         *
         * @param listener     取消键的监听事件
         */
        public Builder setNegativeButton(String negativeText, DialogInterface.OnClickListener listener) {
            this.negativeText = negativeText;
            this.negativeListener = listener;
            return this;
        }

        /**
         * 设置关闭按钮的监听事件（text 未被使用）
         */
        public Builder setNeutralButton(String text, DialogInterface.OnClickListener listener) {
            this.neutralListener = listener;
            return this;
        }
    }
}
