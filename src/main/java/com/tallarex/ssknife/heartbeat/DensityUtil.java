package com.tallarex.ssknife.heartbeat;

import android.content.Context;

/**
 * Converts dp and sp values to whole pixels for the current display, rounding to the nearest pixel.
 */
public class DensityUtil {

    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int spToPx(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }
}
