/*
 * Shows messages through one shared Toast. Each call starts a thread that only posts work to the
 * main looper. There, the existing toast gets the new text and duration, or it is created on the
 * first call, and then it is shown. Because the toast is reused, rapid calls replace the message
 * rather than queue several toasts.
 */
package com.tallarex.ssknife.heartbeat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {

    private static Toast toast = null;

    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private static Object lock = new Object();

    public static void show(final Context context, final String message) {
        showWithDuration(context, message, Toast.LENGTH_SHORT);
    }

    public static void showWithDuration(final Context context, final String message, final int duration) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            if (null != toast) {
                                toast.setText(message);
                                toast.setDuration(duration);
                            } else {
                                // Only the first call's context is kept by the shared toast;
                                // contexts passed later are ignored.
                                toast = Toast.makeText(context, message, duration);
                            }
                            toast.show();
                        }
                    }
                });
            }
        }).start();
    }
}
