package com.tallarex.ssknife.ad.callback;

/**
 * What an ad view tells the screen that shows it: the AdLoader status (or action code) and,
 * for statuses 10 and 11, the flag the loader passed along.
 */
public interface AdStatusCallback {
	void onAdStatus(int status, Boolean flag);
}
