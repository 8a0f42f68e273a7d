/*
 * Runs as a started service: each start command with a non-empty key launches a DownloadTask for
 * one AdDomain, handing it the reply messenger and the handler below. Messages reaching the
 * handler move a shared notification builder from started to progress to completed or error, and
 * completion attaches an install intent for the downloaded package file. A receiver registered in
 * onCreate turns note broadcasts into install-finished notifications that open NoteActivity. The
 * progress, completion and error cases use notificationManager and builder, which only
 * showStartNotification creates, so a start message must come first.
 */
package com.tallarex.ssknife.ad.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.tallarex.ssknife.ad.data.AdDomain;
import com.tallarex.ssknife.ad.util.AppInfoStore;
import com.tallarex.ssknife.ad.util.UtFileProvider;
import com.tallarex.ssknife.ad.view.NoteActivity;
import com.tallarex.ssknife.heartbeat.R;

import java.io.File;

public class DownloadService extends Service {
    public static int notificationId = 1000;
    Messenger replyMessenger;
    AdDomain adDomain;

    NoteReceiver noteReceiver;

    Context context;
    NotificationManager notificationManager;
    NotificationCompat.Builder builder;
    Notification notification;
    /**
     * Created on the thread that builds the service. Cases ending in break fall through to notify
     * with arg1 as the id; the start, install-finished and unknown cases return early, so start
     * only prepares the builder without posting.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int nId = msg.arg1;
            String name = msg.getData().getString("name");
            switch (msg.what) {
                case 65538: // download started
                    showStartNotification(name);
                    return;
                case 65539: // download progress
                    // A positive arg2 is a percentage of 100, for example 42 sets the bar to 42 of
                    // 100; zero or below keeps the previous bar and shows only the generic
                    // downloading text.
                    int max = 100;
                    int progress = msg.arg2;
                    if (progress > 0) {
                        builder.setProgress(max, progress, false);
                        builder.setContentTitle("下载中:" + name).setContentText("下载进度:" + progress + "%");
                        notification = builder.build();
                    } else {
                        builder.setContentTitle("下载中:" + name).setContentText("应用下载中...");
                        notification = builder.build();
                    }
                    break;
                case 65540: // download completed
                    // Drops queued progress messages so a late one cannot overwrite the completion
                    // notification posted under the same id.
                    if (handler.hasMessages(65539)) {
                        handler.removeMessages(65539);
                    }
                    String filepath = msg.getData().getString("filepath");
                    builder.setContentTitle("下载完成:" + name).setContentText("点击安装")
                            .setProgress(100, 100, false)
                            .setAutoCancel(true);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri contentUri;
                    // From API 24 on, a file URI passed in an intent raises
                    // FileUriExposedException, so a content URI from the provider authority is
                    // used with read permission granted; older versions keep the plain file URI.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        File file = new File(filepath);
                        contentUri = UtFileProvider.getUriForFile(context, "ut.heartbeat.application.fileprovider", file);
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        contentUri = Uri.fromFile(new File(filepath));
                    }
                    i.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    PendingIntent pi = PendingIntent.getActivity(context, 0, i, 0);
                    notification = builder.setContentIntent(pi).build();
                    break;
                case 65541: // download error
                    builder.setContentTitle("下载出错:" + name).setContentText("下载出错").setAutoCancel(true);
                    notification = builder.build();
                    break;
                case 65542: // app installed
                    try {
                        // Both the display name and the notification id are read from AppInfoStore
                        // under the package name; if the stored id is missing or not numeric,
                        // Integer.valueOf throws and the catch returns without any notification.
                        String note = AppInfoStore.getAppInfo(context, "apps_name", name);
                        builder.setContentTitle("安装完成:" + note).setContentText("点击打开").setProgress(100, 0, false)
                                .setAutoCancel(true);
                        Intent ti = new Intent(context, NoteActivity.class);
                        ti.putExtra("pkg", name);
                        ti.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        String nid = AppInfoStore.getAppInfo(context, "apps_note", name);
                        // The stored id is both the request code and the notification id, so each
                        // package keeps its own PendingIntent and notification rather than sharing
                        // arg1.
                        PendingIntent pe = PendingIntent.getActivity(context, Integer.valueOf(nid), ti, 0);
                        notification = builder.setContentIntent(pe).build();
                        notificationManager.notify(Integer.valueOf(nid), notification);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                default:
                    return;
            }
            // Reached only by the progress, completion and error cases.
            notificationManager.notify(nId, notification);
        }
    };

    private void showStartNotification(String name) {
        // Manager, channel and builder are made anew for each start message; the channel is needed
        // from Android O on or notifications built for it are not shown.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("notification_med", "simple", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(mChannel);
        }
        builder = new NotificationCompat.Builder(context, "notification_med");
        builder.setContentTitle("开始下载:" + name).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.note_def)).setSmallIcon(R.drawable.note_def).setDefaults(Notification.DEFAULT_LIGHTS).setPriority(Notification.PRIORITY_MAX).setAutoCancel(false).setContentText("下载进度:0%").setProgress(100, 0, false);
        notification = builder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // The receiver lives as long as the service and is unregistered in onDestroy; onReceive
        // acts only on the note action.
        noteReceiver = new NoteReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ut.activate.intent.note");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(noteReceiver, filter);
        Log.w("onCreate", "Start new download Service");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (noteReceiver != null) {
            unregisterReceiver(noteReceiver);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.w("onStartCommand", "Start new download Service");

        // The system passes a null intent when it restarts a sticky service after killing it;
        // stopping here with START_NOT_STICKY ends that restart.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        } else if (!TextUtils.isEmpty(intent.getStringExtra("key"))) {
            // Expects a Messenger under messenger and a Serializable AdDomain under ad_domain; the
            // four tracking URL lists go to execute in a fixed order.
            replyMessenger = (Messenger) intent.getExtras().get("messenger");
            adDomain = (AdDomain) intent.getSerializableExtra("ad_domain");
            new DownloadTask(this, adDomain.getDownloadUrl(), adDomain.getAppName(), adDomain.getPackageName(), adDomain.getIconUrl(), replyMessenger, handler).execute(adDomain.getDownloadTrackUrls(), adDomain.getInstallStartTrackUrls(), adDomain.getInstallFinishTrackUrls(), adDomain.getMonitorUrls());
            // Service's default return is START_STICKY, so after a kill the system may restart
            // this service with the null intent handled above.
            return super.onStartCommand(intent, flags, startId);
        } else {
            Log.w("", "Failto Start new download Service");
            return START_NOT_STICKY;
        }
    }

    private class NoteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.ut.activate.intent.note".equals(intent.getAction())) {
                String pkg = intent.getStringExtra("pkg");
                if (handler != null) {
                    // Builds the same message the handler's install-finished case reads: the
                    // package name under name. That case notifies with the stored id, so arg1 and
                    // arg2 are not read there.
                    Message msg = Message.obtain();
                    msg.what = 65542;
                    msg.arg1 = -1;
                    msg.arg2 = 100;
                    Bundle data = new Bundle();
                    data.putString("name", pkg);
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
            }
        }

    }
}
