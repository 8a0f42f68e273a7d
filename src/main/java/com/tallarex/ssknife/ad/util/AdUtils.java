package com.tallarex.ssknife.ad.util;

import android.content.Context;

public class AdUtils {

	/**
	 * Reports that a banner was shown. No server takes this event, so it goes to the log.
	 */
	public static void reportAdEvent(Context context) {
		AdLog.info("banner shown in " + context.getClass().getSimpleName());
	}
}
