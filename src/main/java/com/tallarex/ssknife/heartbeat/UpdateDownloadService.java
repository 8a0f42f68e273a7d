/*
 * Downloads a file over HTTPS into the app's private files directory and hands it to the package
 * installer, reporting progress in a notification. onStart reads the URL and product name from the
 * intent extras and starts a DownloadThread, which streams the response to disk and posts message
 * codes to handler on the main thread, where one notification with id 1000000 is updated.
 * DOWNLOAD_SHOW posts a 0% notification and DOWNLOAD_ING refreshes it every two seconds from the
 * thread's byte counts; DOWNLOAD_FINISH or DOWNLOAD_ERROR ends that loop, installs or reports
 * failure and stops the service. downloadUrl, productName, fileName and savePath are written on
 * one thread and read on the other.
 */
package com.tallarex.ssknife.heartbeat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.tallarex.ssknife.ad.util.UtFileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;

public class UpdateDownloadService extends Service {

    /**
     * Message codes that handleMessage switches on.
     */
    protected static final int DOWNLOAD_SHOW = 0x10002;

    protected static final int DOWNLOAD_ING = 0x10003;

    protected static final int DOWNLOAD_FINISH = 0x10004;

    protected static final int DOWNLOAD_ERROR = 0x10005;

    private String downloadUrl;

    private String fileName;

    /**
     * Directory with a trailing slash, set from getDownloadDir in onStart; the saved file is
     * savePath + fileName.
     */
    private String savePath = "";

    private Context context;

    private String productName;

    /**
     * Thread from the latest onStart; the notification refresh reads its progress.
     */
    private DownloadThread downloadThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Uses the older onStart callback, which the default onStartCommand still calls for each
     * start.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        context = this;
        // 设置下载文件路径为应用私有目录，其他应用无法替换下载的APK
        savePath = getDownloadDir(this);

        Bundle bundle = intent.getExtras();
        // A start with no extras stops the service before any thread or notification is created.
        if (bundle == null) {
            stopSelf();
            return;
        }

        try {
            downloadUrl = bundle.getString("sWebPage");
            productName = bundle.getString("sProductDisplayName");
            // A missing key makes getString return null and equalsIgnoreCase throw, which the
            // catch below turns into stopSelf, just as an empty value does.
            if (downloadUrl.equalsIgnoreCase("") || productName.equalsIgnoreCase("")) {
                stopSelf();
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            stopSelf();
            return;
        }

        downloadThread = new DownloadThread();
        downloadThread.start();

        super.onStart(intent, startId);
    }

    /**
     * Created with no Looper argument, so it binds to the thread that constructs the service, the
     * main thread, and every notification change runs there.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_SHOW:
                    showProgressNotification();
                    break;

                case DOWNLOAD_FINISH:
                    // Drops any queued refresh so the progress notification is not posted again
                    // after it is cancelled.
                    if (this.hasMessages(DOWNLOAD_ING)) {
                        this.removeMessages(DOWNLOAD_ING);
                    }
                    cancelNotification();
                    // The path must match the one download wrote to, savePath + fileName.
                    installApk(context, new File(savePath + fileName));
                    UpdateDownloadService.this.stopSelf();
                    break;

                case DOWNLOAD_ING:
                    String message = context.getString(R.string.tallarex_update) + ":" + productName;
                    showDownloadNotification(message);

                    // Re-posts itself two seconds later; the loop ends only when FINISH or ERROR
                    // removes the pending message.
                    Message msg2 = new Message();
                    msg2.what = DOWNLOAD_ING;
                    this.sendMessageDelayed(msg2, 2000);
                    break;

                case DOWNLOAD_ERROR:
                    // Stops the refresh loop first, so the error text posted under the same
                    // notification id is not replaced by a later progress update.
                    this.removeMessages(DOWNLOAD_ING);
                    String messageError = context.getString(R.string.tallarex_update) + ":" + productName + context.getString(R.string.tallarex_update_Error);
                    showDownloadNotification(messageError);
                    UpdateDownloadService.this.stopSelf();
                    break;
            }
        }
    };

    public class DownloadThread extends Thread {

        private int totalSize;

        private int downloadedSize;

        /**
         * Checked before the download starts and after each chunk; once set, the copy stops early
         * and the size check reports an error.
         */
        public boolean cancelled = false;

        public int getProgress() {
            // 尚未获取到文件大小时进度为0
            if (totalSize <= 0) {
                // Returning here also keeps the division below from dividing by zero.
                return 0;
            }
            // Computed in long because downloadedSize * 100 overflows an int above 21,474,836
            // bytes; 30,000,000 of 60,000,000 bytes gives 3,000,000,000 / 60,000,000 = 50.
            return (int) (downloadedSize * 100L / totalSize);
        }

        public void download() throws IOException {
            // Takes the text after the last slash as the file name, so a URL ending in /app.apk is
            // saved as app.apk.
            fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
            URL url = new URL(downloadUrl);
            SslSocketFactory factory = null;

            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                try {
                    trustStore.load(null, null);
                } catch (CertificateException e) {
                    e.printStackTrace();
                }
                factory = new SslSocketFactory();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setSSLSocketFactory(factory);
            System.setProperty("sun.net.client.defaultConnectTimeout", "3000");// （单位：毫秒）连接超时
            System.setProperty("sun.net.client.defaultReadTimeout", "3000"); // （单位：毫秒）读操作超时
            try {
                conn.connect();
            } catch (Exception e) {
                // A connection failure posts ERROR and returns normally, so run does not post a
                // second ERROR.
                handler.sendEmptyMessage(DOWNLOAD_ERROR);
                return;
            }
            InputStream is = conn.getInputStream();

            // A missing or zero length throws, which run turns into ERROR; the exact size is
            // needed both for the progress figure and for the completion check.
            this.totalSize = conn.getContentLength();
            if (this.totalSize <= 0) {
                throw new IOException(context.getString(R.string.tallarex_update_Err_FileSize));
            }

            if (is == null) {
                throw new IOException(context.getString(R.string.tallarex_update_Err_ReadFile));
            }

            // Overwrites any earlier file of the same name in the private directory.
            FileOutputStream fos = new FileOutputStream(savePath + fileName);

            byte[] buf = new byte[1024];
            this.downloadedSize = 0;
            int numread = -1;

            // Starts the two-second refresh loop only after the file is open, so progress counts
            // from 0.
            handler.sendEmptyMessage(DOWNLOAD_ING);
            // 每次读取入缓冲区
            while ((numread = is.read(buf)) != -1) {
                // 读入到本地
                fos.write(buf, 0, numread);

                // 累计读取值
                this.downloadedSize += numread;

                if (cancelled)
                    break;
            }

            // 关闭
            try {
                is.close();
                fos.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Success means the bytes written equal the reported length; a cancelled or short
            // stream falls to ERROR, and the partial file stays on disk.
            if (this.downloadedSize == this.totalSize) {
                Log.e("111","下载完成");
                handler.sendEmptyMessage(DOWNLOAD_FINISH);
            } else {
                handler.sendEmptyMessage(DOWNLOAD_ERROR);
            }

        }

        /**
         * DOWNLOAD_SHOW is queued before download posts anything, and handler delivers messages in
         * order, so the 0% notification comes first. An IOException from download becomes ERROR,
         * while an interrupt during the short sleep ends the thread without posting anything.
         */
        @Override
        public void run() {
            if (!cancelled) {
                handler.sendEmptyMessage(DOWNLOAD_SHOW);
                try {
                    sleep(10);
                    download();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(DOWNLOAD_ERROR);
                }
            }
        }
    }

    /**
     * The trailing slash lets callers append a file name directly.
     */
    public static String getDownloadDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/";
    }

    /**
     * 安装APK文件
     */
    private void installApk(Context context, File file) {
        // NEW_TASK is needed because the installer is started from a Service context rather than
        // from an Activity.
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        // Above API 23 the file is shared as a content URI from UtFileProvider with a read grant;
        // older versions pass a plain file URI, so the file is made readable for the installer
        // first.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            uri = UtFileProvider.getUriForFile(context, "ut.heartbeat.application.fileprovider", file);
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            file.setReadable(true, false); // 旧版安装器按文件路径读取
            uri = Uri.fromFile(file);
        }
        it.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(it);
    }

    /**
     * Rebuilds the whole notification on each refresh from the title and the thread's current
     * percentage, posting it under the same id so it replaces the previous one.
     */
    private void showDownloadNotification(String title) {

        NotificationManager nd = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        String tag = productName + "升级";
        Intent intent = new Intent(context, HomePage.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the notification opens HomePage, reusing the instance already at the top of the
        // stack.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
        RemoteViews rv = new RemoteViews(context.getPackageName(),
                R.layout.e_update_nofitification);
        rv.setTextViewText(R.id.notificationTitle, title);
        rv.setTextViewText(R.id.notificationPercent, downloadThread.getProgress() + "%");
        rv.setProgressBar(R.id.notificationProgress, 100, downloadThread.getProgress(), false);
        Notification notification = null;
        // On API 26 and above the channel is registered on every call, and registering an existing
        // id again does not create a second channel. setOnlyAlertOnce keeps the two-second updates
        // from alerting again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, TextUtils.isEmpty(tag) ? "通知" : tag,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.enableLights(false);
            channel.setShowBadge(false);
            channel.enableVibration(false);
            nd.createNotificationChannel(channel);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setSmallIcon(R.drawable.logo)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo))
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pi)
                    .setCustomContentView(rv)
                    .setOnlyAlertOnce(true);

            notification = notificationBuilder.build();
        } else {
            int icon = android.R.drawable.stat_sys_download;
            notification = new Notification(icon, tag, System.currentTimeMillis());
            // Before API 26 the ongoing flag keeps the notification from being swiped away while
            // it updates.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.contentView = rv;
            notification.contentIntent = pi;
        }

        nd.notify(1000000, notification);
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount reports a different state and gives false.
     */
    public static boolean isSdCardMounted() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED))
            return true;
        else
            return false;
    }

    /**
     * 清除通知栏信息
     */

    private void cancelNotification() {
        NotificationManager nd = (NotificationManager) context
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Removes the single notification id that both show methods post under.
        nd.cancel(1000000);
    }

    /**
     * Shared by both show methods so that they register and post to the same channel.
     */
    String channelId = "11111";

    /**
     * Posts the initial 0% state once, on DOWNLOAD_SHOW; later updates come from
     * showDownloadNotification.
     */
    private void showProgressNotification() {
        NotificationManager nd = (NotificationManager) context
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        String tag = productName + context.getString(R.string.tallarex_update);
        Intent mainIntent = new Intent(context, HomePage.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 0, mainIntent, 0);
        RemoteViews mNotifyViewSmall = new RemoteViews(context.getPackageName(),
                R.layout.tallarex_update_nofitification);
        mNotifyViewSmall.setTextViewText(R.id.notificationTitle, context.getString(R.string.tallarex_update) + ":"
                + productName);
        mNotifyViewSmall.setTextViewText(R.id.notificationPercent, "0%");
        mNotifyViewSmall.setProgressBar(R.id.notificationProgress, 100, 0, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, TextUtils.isEmpty(tag) ? "通知" : tag,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.enableLights(false);
            channel.setShowBadge(false);
            channel.enableVibration(false);
            nd.createNotificationChannel(channel);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setSmallIcon(R.drawable.logo)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo))
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(mainPendingIntent)
                    .setCustomContentView(mNotifyViewSmall)
                    .setOnlyAlertOnce(true);

            Notification notifications = notificationBuilder.build();

            nd.notify(1000000, notifications);
        } else {
            int mIconId = android.R.drawable.stat_sys_download;
            Notification notification = new Notification(mIconId, tag, System.currentTimeMillis());
            // Unlike the refreshes, this first pre-26 notification also asks for the default
            // sound.
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.contentView = mNotifyViewSmall;
            notification.contentIntent = mainPendingIntent;

            nd.notify(1000000, notification);
        }
    }


}
