/*
 * Tests the update service's check, download, md5 check and install steps against local servers. A
 * plain server takes the service's proxy connections: it answers CONNECT by forwarding to the TLS
 * server, which serves the version file, and serves the apk itself. versionFile sets the TLS
 * answer, with null meaning a 500 error. setUp waits for the automatic check after start to end,
 * then points the service at the plain server's proxy port. Tests then check logged requests,
 * dialogs, files in the service's download directory and the result notification.
 */
package com.zalvitia.fgv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpExchange;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String VERSION_PATH = "/loc/admin/up/fgvpn.php";
    /**
     * 200,000 bytes filled once from a seeded Random, so the content and its md5 are the same on
     * every run.
     */
    private static final byte[] APK = new byte[200_000];
    private final AppHost host = new AppHost();
    private WebServer server, tls;
    private LaunchPad lp;
    private UpdateService us;
    /**
     * Volatile because the server threads read it while the test thread changes it.
     */
    private volatile String versionFile;

    static {
        new java.util.Random(7).nextBytes(APK);
    }

    @Before
    public void setUp() throws Exception {
        // The test's servers answer as the proxy, and so as the update server behind it: over TLS
        // for the version file, plain for the apk.
        tls = WebServer.tls()
                .on(VERSION_PATH, x -> WebServer.send(x, versionFile == null ? 500 : 200,
                        versionFile == null ? new byte[0] : versionFile.getBytes(StandardCharsets.US_ASCII)));
        server = new WebServer().on("/fgvpn2.apk", UpdateTest::apk);
        lp = host.startToBrowser();
        us = host.update.get();
        // the automatic check after start went through the stand-in proxy; it ends on its own
        assertTrue(host.until(() -> !us.isRun()));
        // From here on, the service connects through the plain server, which passes CONNECT
        // tunnels on to the TLS server.
        us.setLocalProxyPort(server.proxy(tls));
    }

    @After
    public void tearDown() {
        host.stop();
        server.close();
        tls.close();
    }

    /** The apk, from the offset of a "Range: bytes=N-" request. */
    private static void apk(HttpExchange x) throws Exception {
        String range = x.getRequestHeaders().getFirst("Range");
        // Strips every non-digit, so "bytes=50000-" becomes 50000; no header means the whole file.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        if (from > 0) {
            // A resume from 50000 returns status 206, "bytes 50000-199999/200000" and the
            // remaining 150,000 bytes.
            x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (APK.length - 1) + "/" + APK.length);
        }
        x.sendResponseHeaders(from > 0 ? 206 : 200, APK.length - from);
        x.getResponseBody().write(APK, from, APK.length - from);
    }

    private static String md5(byte[] data) throws Exception {
        // %032x pads to 32 hex digits, since BigInteger drops leading zeros.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    private static String version(String ver, String md5) {
        // The version file is one line: version, apk length, md5 and download URL, separated by
        // commas.
        return ver + "," + APK.length + "," + md5 + ",http://update-server.example/fgvpn2.apk";
    }

    /** Waits for a dialog that shows a message that starts so. */
    private AlertDialog waitForDialog(String message) {
        assertTrue(host.until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message(ShadowAlertDialog.getLatestAlertDialog()).startsWith(message)));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    private File dir() {
        // Mirrors where the service keeps downloads: external files when storage is mounted,
        // otherwise internal files.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? us.getExternalFilesDir(null) : us.getFilesDir();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) lp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(UpdateService.NT_ID);
    }

    @Test
    public void manualCheckSaysNoNewVersionOrCheckFailed() {
        // "1.0" matches the installed version, so the check reports no new version.
        versionFile = version("1.0", "0123456789abcdef0123456789abcdef");
        lp.startManualUpdate(null);
        waitForDialog(lp.getString(R.string.check_nonew));
        // The first request to the plain server is the CONNECT tunnel to the update host's port
        // 443.
        assertEquals("CONNECT update-server.example:443 HTTP/1.1", server.requests.get(0));
        assertTrue(tls.requests.get(0).startsWith("GET " + VERSION_PATH));
        assertFalse(us.isRun());

        versionFile = null;
        lp.startManualUpdate(null);
        waitForDialog(lp.getString(R.string.check_failed));
        // Four version requests in all: one from the first check, then three tries that all get a
        // 500.
        assertEquals(4, tls.requests.size()); // one, then three tries
    }

    @Test
    public void automaticCheckResumesTheDownloadThenChecksCopiesAndInstallsThroughUnknownSources() throws Exception {
        versionFile = version("2.0", md5(APK));
        // A partial download is named after the apk plus its expected md5. With 50,000 bytes
        // already present, the resumed request must ask for the range from byte 50000.
        File temp = new File(dir(), "fgvpn2.apk." + md5(APK));
        Files.write(temp.toPath(), Arrays.copyOf(APK, 50_000));
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        AppHost.captureDownloads(us, copy);

        us.startUpdate(true); // automatic: a partial download goes on without asking
        File apk = new File(dir(), "fgvpn2.apk");
        AlertDialog install = waitForDialog(String.format(lp.getString(R.string.new_release), lp.getString(R.string.install), "2.0")
                + "\n\n" + apk.getPath());
        assertTrue(server.requests.toString(), server.requests.stream().anyMatch(
                r -> r.startsWith("GET http://update-server.example/fgvpn2.apk Range=bytes=50000- ")));
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        // Once the full file is checked, the partial file is gone and the finished apk holds every
        // byte.
        assertFalse(temp.exists());
        assertArrayEquals(APK, copy.toByteArray());
        assertEquals(lp.getString(R.string.download_completed) + " fgvpn2.apk",
                notification().extras.getString(Notification.EXTRA_TEXT));

        install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Install first opens the unknown-sources setting; after it returns OK, the apk view
        // intent follows among the started activities.
        Intent unknownSources = AppHost.answer(lp, Activity.RESULT_OK, null);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, unknownSources.getAction());
        Intent view = shadowOf(lp).getNextStartedActivity();
        while (view != null && !Intent.ACTION_VIEW.equals(view.getAction())) {
            view = shadowOf(lp).getNextStartedActivity();
        }
        assertEquals("application/vnd.android.package-archive", view.getType());
        // The apk is offered through the app's file provider with read permission granted, not as
        // a raw file path.
        assertEquals("com.zalvitia.fgv.fileProvider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/fgvpn2.apk"));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // a tap on the result notification dismisses it and opens the app
        notification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the notification removes it and starts StartActivity.
        assertTrue(notification() == null);
        assertTrue(host.started(StartActivity.class) != null);
    }

    @Test
    public void newVersionIsAskedForAndADownloadWithAWrongMd5IsDeleted() throws Exception {
        // versions compare part by part: 1.10 is newer than 1.9
        shadowOf(lp.getPackageManager()).getInternalMutablePackageInfo(lp.getPackageName()).versionName = "1.9";
        versionFile = version("1.10", "0123456789abcdef0123456789abcdef");
        us.startUpdate(true);
        AlertDialog ask = waitForDialog(String.format(lp.getString(R.string.new_release), lp.getString(R.string.download), "1.10"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The downloaded bytes do not match the given md5, so the notification reports failure and
        // both the partial and the final file are deleted.
        assertTrue(host.until(() -> notification() != null && (lp.getString(R.string.download_failed) + " fgvpn2.apk")
                .equals(notification().extras.getString(Notification.EXTRA_TEXT))));
        assertFalse(new File(dir(), "fgvpn2.apk.0123456789abcdef0123456789abcdef").exists());
        assertFalse(new File(dir(), "fgvpn2.apk").exists());
    }
}
