/*
 * Stand-in for the outside analytics service. The app reports page pauses, resumes and named
 * events to it; this stand-in only writes each call to the log and keeps nothing.
 */
package com.stats.agent;

import android.content.Context;
import android.util.Log;

public class Analytics {
    private static final String TAG = "Analytics";

    public static void onPause(Context context) {
        Log.d(TAG, "pause " + context.getClass().getSimpleName());
    }

    public static void onResume(Context context) {
        Log.d(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String event) {
        Log.d(TAG, "event " + event + " from " + context.getClass().getSimpleName());
    }
}
