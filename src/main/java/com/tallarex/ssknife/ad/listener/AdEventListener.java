package com.tallarex.ssknife.ad.listener;

/**
 * Receives AdLoader's what = 5 events (arg1 as status) and the action codes 15 and 16
 * (apk ready to install, url opened).
 */
public interface AdEventListener {
	void onEvent(int status, Boolean flag);

	void onAction(int code);
}
