package com.tallarex.ssknife.ad.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import com.tallarex.ssknife.ad.data.StorageConfig;
import com.tallarex.ssknife.ad.util.AdLog;
import com.tallarex.ssknife.ad.util.AppInfoStore;
import com.tallarex.ssknife.ad.util.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

/**
 * Downloads an ad's apk into StorageConfig.heartbeatDir. The execute arguments are the report
 * lists in stage order: start download, downloaded, installed, app opened.
 * DownloadService's handler gets 65538 (start), 65539 (progress, percent in arg2), 65540 (done,
 * "filepath") or 65541 (error), each with the notification id in arg1 and the app name as "name".
 * AdLoader gets 4 ("filepath", "pkg") or 7 (failed) through the reply Messenger.
 * When the platform then reports the package added, the installed list is pinged and
 * "com.ut.activate.intent.note" is sent; NoteActivity pings the app-opened list ("apps_active").
 */
public class DownloadTask extends AsyncTask<List<String>, Integer, String> {
    Context context;
    String url;
    String appName;
    String pkg;
    Messenger reply;
    Handler handler;
    int notificationId;
    List<String> downloadedReports;
    List<String> installedReports;
    List<String> activeReports;

    // iconUrl is not kept: the notifications show the app's own note_def icon.
    public DownloadTask(Context context, String url, String appName, String pkg, String iconUrl, Messenger reply, Handler handler) {
        this.context = context;
        this.url = url;
        this.appName = appName;
        this.pkg = pkg;
        this.reply = reply;
        this.handler = handler;
        notificationId = DownloadService.notificationId++;
    }

    @Override
    protected void onPreExecute() {
        sendToHandler(65538, 0, null);
    }

    @Override
    protected String doInBackground(List<String>... reports) {
        ping(reports[0]);
        downloadedReports = reports[1];
        installedReports = reports[2];
        activeReports = reports[3];

        File dir = new File(StorageConfig.heartbeatDir);
        dir.mkdirs();
        File file = new File(dir, System.currentTimeMillis() + "utt.apk");
        try {
            HttpURLConnection conn = HttpUtil.open(url);
            if (conn.getResponseCode() != 200) {
                conn.disconnect();
                return null;
            }
            int total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long done = 0;
            int last = -1;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                // an unknown length stays at 0, which the notification shows as "应用下载中..."
                int percent = total > 0 ? (int) (done * 100 / total) : 0;
                if (percent != last) {
                    last = percent;
                    publishProgress(percent);
                }
            }
            out.close();
            in.close();
            conn.disconnect();
            return file.getAbsolutePath();
        } catch (Exception e) {
            AdLog.log("download failed:" + url);
            file.delete();
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        sendToHandler(65539, values[0], null);
    }

    @Override
    protected void onPostExecute(String filepath) {
        if (filepath == null) {
            sendToHandler(65541, 0, null);
            replyTo(Message.obtain(null, 7));
            return;
        }
        sendToHandler(65540, 100, filepath);
        ping(downloadedReports);
        // the ad carries no package name, so it is read from the downloaded apk
        if (TextUtils.isEmpty(pkg)) {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(filepath, 0);
            if (info != null) {
                pkg = info.packageName;
            }
        }
        if (!TextUtils.isEmpty(pkg)) {
            AppInfoStore.setAppInfo(context, "apps_name", pkg, appName);
            AppInfoStore.setAppInfo(context, "apps_note", pkg, String.valueOf(notificationId));
            AppInfoStore.setAppInfo(context, "apps_active", pkg, TextUtils.join("\n", activeReports));
            IntentFilter added = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            added.addDataScheme("package");
            context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context app, Intent intent) {
                    if (pkg.equals(intent.getData().getSchemeSpecificPart())) {
                        app.unregisterReceiver(this);
                        ping(installedReports);
                        app.sendBroadcast(new Intent("com.ut.activate.intent.note").putExtra("pkg", pkg));
                    }
                }
            }, added);
        }
        Message msg = Message.obtain(null, 4);
        Bundle data = new Bundle();
        data.putString("filepath", filepath);
        data.putString("pkg", pkg);
        msg.setData(data);
        replyTo(msg);
    }

    private void sendToHandler(int what, int progress, String filepath) {
        Message msg = Message.obtain(handler, what);
        msg.arg1 = notificationId;
        msg.arg2 = progress;
        Bundle data = new Bundle();
        data.putString("name", appName);
        if (filepath != null) {
            data.putString("filepath", filepath);
        }
        msg.setData(data);
        msg.sendToTarget();
    }

    private void replyTo(Message msg) {
        try {
            reply.send(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ping(List<String> urls) {
        for (int i = 0; i < urls.size(); i++) {
            HttpUtil.pingUrl(urls.get(i));
        }
    }
}
