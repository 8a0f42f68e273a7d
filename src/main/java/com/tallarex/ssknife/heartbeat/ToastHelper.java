/*
 * Builds a bottom-anchored Toast whose view is inflated from mytoast_layout. The given text goes
 * into its tv_toast_msg view, and the toast gets the given duration. The toast is returned
 * unshown; the caller must call show on it.
 */
package com.tallarex.ssknife.heartbeat;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class ToastHelper {

    // 创建一个使用自定义布局的Toast
    public static Toast makeToast(Context context, CharSequence charSequence, int toastDuration) {
        //创建自定义的Toast对象
        Toast toast = new Toast(context);
        //设置显示位置
        toast.setGravity(Gravity.BOTTOM, 0, 0);

        // 加载布局
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toastView = inflater.inflate(R.layout.mytoast_layout, null);
        TextView messageView = (TextView)toastView.findViewById(R.id.tv_toast_msg);

        //设置显示信息
        messageView.setText(charSequence);

        //设置页面
        toast.setView(toastView);
        toast.setDuration(toastDuration);
        return toast;
    }
}
