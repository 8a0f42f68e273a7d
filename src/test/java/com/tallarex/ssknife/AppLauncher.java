package com.tallarex.ssknife;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import standin.StandInServer;

/**
 * The start command (see README): does the host's part. It starts the server stand-in on the
 * folder named by -Dstandin.dir (an empty one if none), points the app at it, launches the
 * manifest's launcher activity under the manifest's Application, and prints the visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        String dir = System.getProperty("standin.dir");
        File folder = dir != null ? new File(dir) : Files.createTempDirectory("standin").toFile();
        StandInServer.useTrustStore(folder);
        StandInServer server = StandInServer.start(folder, 0);
        System.setProperty("ad.server.url", server.url("/api/getMedia"));
        System.setProperty("update.server.url", server.url("/api_update/index"));
        Activity activity = Robolectric.buildActivity(SplashActivity2.class).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("== screen: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
        server.stop();
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
