package com.tallarex.ssknife.ad.loader;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.tallarex.ssknife.ad.listener.AdEventListener;
import com.tallarex.ssknife.ad.service.AdLoader;

/**
 * Drives an AdLoader for one placement. Without a container it only fetches the config into
 * AppStore so a later loadAlternate() can show it without waiting for the server.
 */
public class BannerAd {
	AdLoader adLoader;
	ViewGroup container;

	public BannerAd(Context context, String adType, String posId) {
		adLoader = new AdLoader((Activity) context, adType, posId);
	}

	public BannerAd(Context context, ViewGroup container, String adType, String posId, AdEventListener listener) {
		this.container = container;
		adLoader = new AdLoader((Activity) context, container, adType, posId, listener);
	}

	/**
	 * With a container: check the network, then fetch and show a live ad (message 1).
	 * Without: fetch the config and store it (message 8).
	 */
	public void load() {
		adLoader.sendEmptyMessage(container != null ? 1 : 8);
	}

	/**
	 * Shows the ad config stored by an earlier load() (message 9).
	 */
	public void loadAlternate() {
		adLoader.sendEmptyMessage(9);
	}

	public void destroy() {
		adLoader.sendEmptyMessage(6);
	}
}
