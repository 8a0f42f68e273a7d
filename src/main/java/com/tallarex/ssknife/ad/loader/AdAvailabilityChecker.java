package com.tallarex.ssknife.ad.loader;

import android.content.Context;

import com.tallarex.ssknife.ad.util.DisplayUtil;

public class AdAvailabilityChecker {

	/**
	 * No ad can load without a network, the same test as AdLoader's message 1.
	 */
	public boolean isAdEnabled(Context context) {
		return DisplayUtil.isNetworkConnected(context);
	}
}
