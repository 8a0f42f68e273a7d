/*
 * Sends a broadcast that carries a background color and a foreground color for a launcher to apply
 * to the status bar. It also checks whether a given package is installed on the device.
 */
package com.tallarex.ssknife.heartbeat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class LauncherColorHelper {
    public static String setColorAction = "com.zte.mifavorlauncher.support.SET_SB_COLOR";
    public static String foreColorKey = "foreColor";
    public static String bgColorKey = "bgColor";

    /**
     * The intent is built before the null check, so a null context means nothing is sent. The
     * colors travel as int extras under bgColorKey and foreColorKey.
     */
    public static void sendColorBroadcast(Context applicationContext, int backgroundColor, int titleColor) {

        Intent intent = new Intent();
        intent.setAction(setColorAction);
        intent.putExtra(bgColorKey, backgroundColor);
        intent.putExtra(foreColorKey, titleColor);
        if (applicationContext != null) {
            applicationContext.sendBroadcast(intent);
        }
    }


    /**
     * Asks the package manager for the package with no flags. A missing package throws
     * NameNotFoundException, which is logged and leaves the info null, so the result is false.
     */
    public static boolean isPackageInstalled(Context applicationContext, String packageName) {
        PackageInfo mPackageInfo = null;
        try {
            mPackageInfo = applicationContext.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return mPackageInfo != null;

    }

}
