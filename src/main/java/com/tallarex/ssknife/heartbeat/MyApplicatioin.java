/*
 * Creates one AppStore for this application at process start and exposes it through a static
 * getter.
 */
package com.tallarex.ssknife.heartbeat;

import android.app.Application;

import com.tallarex.ssknife.AppStore;

public class MyApplicatioin extends Application{

	private static MyApplicatioin instance;
    private static AppStore knifeInstance;

    /**
     * Returns null until onCreate has run.
     */
    public static AppStore getKnifeInstance() {
        return knifeInstance;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
        knifeInstance = new AppStore(instance);
	}

}
