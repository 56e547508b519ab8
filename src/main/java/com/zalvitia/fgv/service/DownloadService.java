/*
 * Downloads URLs handed over in start intents, one at a time on a single background thread, and
 * reports progress and results through notifications. onStartCommand reads the extras, drops URLs
 * already queued or running, builds an optional HTTP proxy and queues downloadFile on the
 * executor. downloadFile streams the response into a DownloadOutputStream, updating a shared
 * progress notification. It then calls finishDownload or onDownloadFailed. A Cancel action in the
 * progress notification broadcasts to the registered receiver, which sets a flag the copy loop
 * checks. onDestroy sets the same flag and blocks further work.
 */
package com.zalvitia.fgv.service;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zalvitia.fgv.Util;
import com.zalvitia.fgv.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadService extends Service {
    private final String TAG = "DlService";
    private final String DOWNLOAD_CHANNEL_ID = "DOWNLOAD_CHANNEL_ID";
    private final String DOWNLOAD_FIN_CHANNEL_ID = "DOWNLOAD_FIN_CHANNEL_ID";
    /**
     * One shared id, so every update replaces the same progress notification, whichever download
     * it belongs to.
     */
    private final int progressNotifyId = 800;
    private final String CANCEL_DOWNLOAD_ACTION = "CANCEL_DOWNLOAD_ACTION";
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onCancel(context, intent);
        }
    };
    NotificationManagerCompat notifyManager;
    NotificationCompat.Builder progressNotifyBuilder;
    NotificationCompat.Builder finishedNotifyBuilder;
    NotificationCompat.Builder failedNotifyBuilder;
    ExecutorService executor;
    /**
     * Increases after each finished or failed notice, so each one stays as a separate
     * notification, starting at 1000.
     */
    private int finishedNotifyId = 1000;
    /**
     * Written on the main thread by the cancel broadcast and onDestroy, and read by the worker
     * loop. It is reset after each download, so a cancel stops only the transfer running at the
     * time.
     */
    private boolean cancelDownload = false;
    private boolean m_bExit = false;
    /**
     * Holds URLs that are queued or running. It is synchronized because the main thread adds and
     * the worker thread removes. The running URL is included, so size minus one is the waiting
     * count.
     */
    private List<String> m_alUrl = Collections.synchronizedList(new ArrayList<String>());

    public DownloadService() {
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * The single-thread executor runs downloads one after another, in the order they arrive.
     */
    private void bgDownload(String url, String userAgent, String contentDisposition,
                            String mimeType, long contentLength, String fileName, java.net.Proxy proxy) {
        executor.execute(() -> downloadFile(
                fileName, url, userAgent, mimeType, contentLength, proxy));
    }

    private void finishDownload(
            String fileName, String mimeType, DownloadOutputStream output, long length) {
        // The progress notice is removed first so only the result notice remains.
        notifyManager.cancel(progressNotifyId);

        // From Android 10 the app posts its own notice, whose tap opens the MediaStore item with a
        // read grant. Earlier, the finished file is registered with the system DownloadManager,
        // marked media-scannable and with the system notification shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(output.getItemUri(), mimeType);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, 0, intent, 0);

            finishedNotifyBuilder.setContentIntent(pendingIntent).setContentText(fileName);
            notifyManager.notify(finishedNotifyId++, finishedNotifyBuilder.build());
        }
        else {
            DownloadManager dlm =
                    (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);

            dlm.addCompletedDownload(
                    fileName,
                    fileName, true, mimeType,
                    output.getAbsolutePath(), length, true);
        }
    }

    /**
     * Must run before any download, because downloadFile and its helpers use notifyManager and the
     * builders; onCreate calls it. Channels exist only from Android 8, with low importance for
     * progress and high for finished or failed notices.
     */
    private void initNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String chName = getString(R.string.downloading);
            String chDesc = getString(R.string.downloading_progress);

            NotificationChannel channel = new NotificationChannel(
                    DOWNLOAD_CHANNEL_ID, chName, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(chDesc);

            NotificationChannel channelFin = new NotificationChannel(
                    DOWNLOAD_FIN_CHANNEL_ID,
                    getString(R.string.download),
                    NotificationManager.IMPORTANCE_HIGH);

            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
            notificationManager.createNotificationChannel(channelFin);
        }

        notifyManager = NotificationManagerCompat.from(DownloadService.this);

        progressNotifyBuilder =
                new NotificationCompat.Builder(DownloadService.this, DOWNLOAD_CHANNEL_ID)
                        .setContentTitle(getString(R.string.downloading))
                        .setContentText(getString(R.string.file_name))
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setPriority(NotificationCompat.PRIORITY_LOW);

        // The Cancel action broadcasts CANCEL_DOWNLOAD_ACTION, the action the receiver registered
        // in onCreate listens for.
        PendingIntent pendingIntentCancelD =
                PendingIntent.getBroadcast(
                        this,
                        0,
                        new Intent(CANCEL_DOWNLOAD_ACTION),
                        0);

        progressNotifyBuilder
                .addAction(R.drawable.ic_baseline_close_24,
                        getString(R.string.cancel),
                        pendingIntentCancelD)
                .setSmallIcon(android.R.drawable.stat_sys_download);

        finishedNotifyBuilder =
                new NotificationCompat.Builder(
                        DownloadService.this,
                        DOWNLOAD_FIN_CHANNEL_ID)
                        .setContentTitle(getString(R.string.download_completed))
                        .setContentText(getString(R.string.file_name))
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setAutoCancel(true);

        failedNotifyBuilder =
                new NotificationCompat.Builder(
                        DownloadService.this,
                        DOWNLOAD_FIN_CHANNEL_ID);

        // Tapping the failed notice sends a broadcast of an empty intent, and auto-cancel then
        // removes the notice.
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(this, 0,
                        new Intent(), 0);
        failedNotifyBuilder.
                setContentTitle(getString(R.string.download_failed))
                .setContentText(getString(R.string.file_name))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
    }

    private void onDownloadFailed(String fileName) {
        notifyManager.cancel(progressNotifyId);
        failedNotifyBuilder.setContentText(fileName);
        notifyManager.notify(finishedNotifyId++, failedNotifyBuilder.build());
    }

    /**
     * A proxy is used only when one is given and Util.DEBUG is false. Timeouts are 10 s to connect
     * and 20 s between reads.
     */
    private static HttpURLConnection openConnection(String url, java.net.Proxy proxy) throws IOException {
        CookieManager cookieManager = CookieManager.getInstance();

        URL dlUrl = new URL(url);
        HttpURLConnection conn;
        if (proxy != null && ! Util.DEBUG)
            conn = (HttpURLConnection) dlUrl.openConnection(proxy);
        else
            conn = (HttpURLConnection) dlUrl.openConnection();

        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(20_000);
        // Cookies come from the WebView cookie store for the whole URL, secure and path-scoped ones
        // included, so downloads that need a login session keep working.
        conn.setRequestProperty(
                "Cookie",
                cookieManager.getCookie(url));

        return conn;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCancel(Context context, Intent intent) {
        cancelDownload = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here and unregistered in onDestroy; the receiver only sets the cancel flag.
        IntentFilter intentFilter = new IntentFilter(CANCEL_DOWNLOAD_ACTION);
        DownloadService.this.registerReceiver(broadcastReceiver, intentFilter);
        initNotification();
    }

    @Override
    public void onDestroy() {
        // m_bExit refuses new starts and makes queued downloads return at once, while
        // cancelDownload ends the loop that is running.
        m_bExit = true;
        cancelDownload = true;
        unregisterReceiver(broadcastReceiver);
        // The worker thread ends once the running download has stopped.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Drops the request while exiting, or when the same URL is already queued or running;
        // downloadFile's finally removes the URL again.
        if(m_bExit) return START_NOT_STICKY;
        String url = intent.getStringExtra("url");
        if(m_alUrl.indexOf(url) >= 0) return START_NOT_STICKY;
        m_alUrl.add(url);
        String useragent = intent.getStringExtra("userAgent");
        String contentDisposition = intent.getStringExtra("contentDisposition");
        String mimetype = intent.getStringExtra("mimeType");
        // 0 means the length is unknown here, and downloadFile then takes it from the response.
        long contentLength = intent.getLongExtra("contentLength", 0L);
        String filename = intent.getStringExtra("fileName");
        java.net.Proxy proxy = null;
        // A positive proxyPort selects an HTTP proxy at proxyIp, or at the loopback address when
        // none is given.
        int port = intent.getIntExtra("proxyPort", 0);
        if (port > 0) {
            String host = intent.getStringExtra("proxyIp");
            if (host == null) host = "127.0.0.1";
            proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(host, port));
        }

        bgDownload(url, useragent, contentDisposition, mimetype, contentLength, filename, proxy);

        return START_NOT_STICKY;
    }

    /**
     * A max at or below 0 gives an indeterminate bar. Otherwise the text carries the percent, the
     * name and the waiting count: progress 512 of max 2048 with three URLs listed gives 25% name
     * (...:2). progress * 100 stays within int only while progress is below about 21.4 million.
     */
    private void showProgress(int progress, int max, String message) {
        boolean indeterminate;

        if (max <= 0) {
            indeterminate = true;
        }
        else {
            indeterminate = false;
        }
        if (progress == max) {
            progressNotifyBuilder.setContentTitle(getString(R.string.download_completed));
        }
        else {
            progressNotifyBuilder.setContentTitle(getString(R.string.downloading));
            int count = m_alUrl.size() - 1;
            if (indeterminate) {
                if (count > 0) {
                    message += " (" + getString(R.string.wait_download) + ":" + count + ")";
                }
            } else {
                int percent = progress * 100 / max;
                if (count > 0) {
                    message = percent + "% " + message + " (" + getString(R.string.wait_download) + ":" + count + ")";
                } else {
                    message = percent + "% " + message;
                }
            }
            progressNotifyBuilder.setContentText(message);
        }
        progressNotifyBuilder.setProgress(max, progress, indeterminate);
        notifyManager.notify(progressNotifyId, progressNotifyBuilder.build());
    }

    public void downloadFile(
            String fileName, final String url, String userAgent,
            String mimeType, long contentLength, java.net.Proxy proxy) {
        if(m_bExit) return;

        // Names the first progress notice before the real file name is known.
        String infoName = fileName != null ? fileName : url;
        HttpURLConnection conn = null;
        InputStream input = null;
        DownloadOutputStream output = null;
        String finalName = "";
        try {
            showProgress(0, 100, infoName);

            conn = openConnection(url, proxy);
            if (userAgent != null)
                conn.setRequestProperty("User-Agent", userAgent);

            // getContentLength returns -1 when the server sends no length.
            if (contentLength <= 0)
                contentLength = conn.getContentLength();

            // Without a given name, both the name and the MIME type are taken from the
            // Content-Type and Content-Disposition headers and the URL.
            if (fileName == null) {
                mimeType = conn.getContentType();
                String headerFileName = conn.getHeaderField("Content-Disposition");
                fileName = URLUtil.guessFileName(url, headerFileName, mimeType);
                fileName = Util.rectifyFileName(fileName, url);
            }
            input = new BufferedInputStream(conn.getInputStream());
            output = new DownloadOutputStream(DownloadService.this, fileName, mimeType);
            finalName = output.finalName();
            byte[] data = new byte[1024];
            int count;
            long total = 0;
            int percent = 0;
            // Progress counts KiB, so 5,000,000 bytes gives max 4882. An unknown length of -1
            // shifts to a long whose low 32 bits are all ones, so the cast yields -1 and the bar
            // becomes indeterminate.
            int pnow = 0, max = (int) (contentLength >>> 10);
            showProgress(0, max, finalName);
            long tick = Util.rnow();
            while ((count = input.read(data)) != -1) {
                // Checked before writing, so the chunk just read is dropped.
                if (cancelDownload) {
                    break;
                }
                output.write(data, 0, count);
                total += count;
                pnow = (int)(total >>> 10);
                // Updates only when the KiB count changed and more than 333 Util.rnow units have
                // passed since the last update.
                if(pnow != percent && Util.rnow() - tick > 333) {
                    percent = pnow;
                    showProgress(percent, max, finalName);
                    tick = Util.rnow();
                }
                if (Util.DEBUG) try {
                    Thread.sleep(1500);
                } catch (Exception e) {
                }
            }

            // Closing the output publishes the MediaStore entry on Android 10 and up, so a
            // cancelled download is published and then deleted below.
            conn.disconnect();
            output.flush();
            output.close();
            input.close();

            if (cancelDownload) {
                cancelDownload = false;
                // cancelAll removes every notification this app posted, not only the progress one.
                notifyManager.cancelAll();
                output.delete();
            } else {
                // total is the byte count actually written, which can differ from the announced
                // length.
                finishDownload(finalName, mimeType, output, total);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (output != null)
                output.cleanup();
            if (!TextUtils.isEmpty(finalName))
                fileName = finalName;
            else if (TextUtils.isEmpty(fileName))
                fileName = url;
            onDownloadFailed(fileName);
        } finally {
            if(conn != null) {
                conn.disconnect();
            }
            // Frees the URL for a new request and clears any pending cancel, whichever way the
            // download ended.
            m_alUrl.remove(url);
            cancelDownload = false;
        }
    }
}
