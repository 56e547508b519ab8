/*
 * Drives downloads end to end: a request from the page's WebView goes through the app's
 * confirmation dialog and becomes a DownloadService start intent, and the service fetches the URL
 * through the local proxy port and writes the bytes to MediaStore. Each test gets a fresh AppHost
 * with the browser started and a local WebServer, both shut down in tearDown. The download helper
 * hooks the service's MediaStore writes into a stream before starting it, and tests then poll with
 * host.until for notifications, deleted entries or files, since results arrive asynchronously.
 * Outcomes are checked by notification id, saved bytes and the requests the server logged.
 */
package com.zalvitia.fgv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;
import com.zalvitia.fgv.service.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Payload of /f.txt and /s.bin, compared byte for byte with what gets saved.
     */
    private static final byte[] BODY = "downloaded through the local proxy".getBytes(StandardCharsets.UTF_8);
    private final AppHost host = new AppHost();
    private WebServer server;
    private LaunchPad lp;

    @Before
    public void setUp() throws Exception {
        // Each test starts with /f.txt served; tests add their own routes with on.
        server = new WebServer().on("/f.txt", x -> WebServer.send(x, 200, BODY));
        lp = host.startToBrowser();
    }

    @After
    public void tearDown() {
        host.stop();
        server.close();
    }

    private void idle() {
        // Runs tasks posted to the main looper, such as work queued by a dialog button click,
        // before the caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) lp.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** A download asked for by the page, answered on the app's dialog; the service intent or null. */
    private Intent pageDownload(String url, int button) {
        ShadowWebView web = shadowOf((WebView) LaunchPad.curWV());
        // Fires the download callback as the page would, with user agent test-agent, mime type
        // text/plain and a content length of 0.
        web.getDownloadListener().onDownloadStart(url, "test-agent", null, "text/plain", 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must show the requested URL before its button is clicked.
        assertEquals(url, shadowOf(ask).getMessage().toString());
        ask.getButton(button).performClick();
        idle();
        // Null here means the dialog answer started no service.
        return host.startedService(DownloadService.class);
    }

    /** Creates the service and starts it; what it writes to MediaStore goes to out. */
    private ServiceController<DownloadService> download(Intent start, OutputStream out) {
        // The service is only created here; capture is installed before startCommand so the first
        // write already goes to out.
        ServiceController<DownloadService> ds = Robolectric.buildService(DownloadService.class, start).create();
        AppHost.captureDownloads(ds.get(), out);
        // Flags 0 and start id 1; later starts in a test use id 2.
        return ds.startCommand(0, 1);
    }

    /** The MediaStore entries deleted so far. */
    private List<Uri> deleted() {
        return shadowOf(lp.getContentResolver()).getDeletedUris();
    }

    private static Uri entry(int id) {
        // Downloads collection URI on the primary external volume with the row id appended; only
        // its first two path segments are compared, so the id itself never has to match.
        return MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY).buildUpon()
                .appendPath(String.valueOf(id)).build();
    }

    @Test
    public void pageDownloadIsConfirmedThenFetchedThroughTheProxyIntoMediaStore() {
        // Declining the dialog must start nothing.
        assertNull(pageDownload(server.url("/f.txt"), DialogInterface.BUTTON_NEGATIVE));

        Intent start = pageDownload(server.url("/f.txt"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        // The intent carries the proxy port, the file name taken from the URL's last path segment,
        // and the page's user agent unchanged.
        assertEquals(ProxyUtils.LOCAL_PROXY_PORT, start.getIntExtra("proxyPort", 0));
        assertEquals("f.txt", start.getStringExtra("fileName"));
        assertEquals("test-agent", start.getStringExtra("userAgent"));

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        ServiceController<DownloadService> ds = download(start, file);
        // The result is posted as notification 1000, which appears asynchronously, so the test
        // polls for it.
        assertTrue(host.until(() -> notifications().getNotification(1000) != null));
        Notification done = notifications().getNotification(1000);
        assertEquals("f.txt", done.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the result opens the saved MediaStore entry; only the collection part of its URI
        // is compared.
        Uri saved = shadowOf(done.contentIntent).getSavedIntent().getData();
        assertEquals(entry(1).getPathSegments().subList(0, 2), saved.getPathSegments().subList(0, 2));
        // The bytes written to MediaStore equal BODY, and the logged request below has Range=null:
        // a fresh download asks for the whole file.
        assertArrayEquals(BODY, file.toByteArray());
        // the stand-in proxy sends the request on with "Connection: close"
        assertEquals("GET /f.txt Range=null Connection=close", server.requests.get(0));
        ds.destroy();
    }

    @Test
    public void failedFetchIsNotifiedAndItsPartialFileRemoved() throws Exception {
        // a chunked answer whose connection closes after the first chunk
        ServerSocket cut = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Port 0 picks a free loopback port, with a backlog of one; the thread serves a single
        // connection, reads the request, answers with one 10-byte chunk (size a in hex) and closes
        // without the terminating zero-size chunk, so the body ends early.
        new Thread(() -> {
            try (Socket s = cut.accept()) {
                s.getInputStream().read(new byte[4096]);
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        // Started directly with explicit extras, skipping the page and the dialog.
        Intent start = new Intent(lp, DownloadService.class).putExtra("url", "http://127.0.0.1:" + cut.getLocalPort() + "/cut.bin")
                .putExtra("fileName", "cut.bin").putExtra("mimeType", "application/octet-stream")
                .putExtra("proxyPort", ProxyUtils.LOCAL_PROXY_PORT);
        ServiceController<DownloadService> ds = download(start, new ByteArrayOutputStream());
        // The failure is reported under the same id 1000 a success uses, with the download_failed
        // title and the file name as text.
        assertTrue(host.until(() -> notifications().getNotification(1000) != null));
        Notification failed = notifications().getNotification(1000);
        assertEquals(lp.getString(R.string.download_failed), failed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("cut.bin", failed.extras.getString(Notification.EXTRA_TEXT));
        // Exactly one MediaStore entry was deleted, the partial file of the cut download.
        assertEquals(1, deleted().size());

        // MediaStore refuses the entry, as when storage is unavailable
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new NoStorage());
        // A second start, id 2, on the same service instance; with no entry to write into, its
        // result appears as notification 1001 carrying the file name.
        ds.withIntent(new Intent(lp, DownloadService.class).putExtra("url", server.url("/f.txt"))
                .putExtra("fileName", "f.txt").putExtra("proxyPort", ProxyUtils.LOCAL_PROXY_PORT)).startCommand(0, 2);
        assertTrue(host.until(() -> notifications().getNotification(1001) != null));
        assertEquals("f.txt", notifications().getNotification(1001).extras.getString(Notification.EXTRA_TEXT));
        ds.destroy();
        cut.close();
    }

    /** MediaStore as it answers with no storage: it inserts nothing. */
    static class NoStorage extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        /**
         * Returning null from insert is the refusal; the other methods give empty answers so
         * nothing else fails.
         */
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void httpsDownloadsCarryTheSessionsSecureCookie() throws Exception {
        // The TLS server answers 200 only when the Cookie header is exactly sid=1 and 403
        // otherwise, still with BODY, so the completed title, not the bytes, shows that the cookie
        // was sent.
        WebServer tls = WebServer.tls().on("/s.bin", x -> WebServer.send(x,
                "sid=1".equals(x.getRequestHeaders().getFirst("Cookie")) ? 200 : 403, BODY));
        // The cookie is marked Secure, so it belongs only on https requests to this host.
        CookieManager.getInstance().setCookie(tls.url("/"), "sid=1; Secure");
        Intent start = new Intent(lp, DownloadService.class).putExtra("url", tls.url("/s.bin"))
                .putExtra("fileName", "s.bin").putExtra("proxyPort", ProxyUtils.LOCAL_PROXY_PORT);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        ServiceController<DownloadService> ds = download(start, file);
        assertTrue(host.until(() -> notifications().getNotification(1000) != null));
        assertEquals(lp.getString(R.string.download_completed),
                notifications().getNotification(1000).extras.getString(Notification.EXTRA_TITLE));
        assertArrayEquals(BODY, file.toByteArray());
        // saving a link sends it too
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The same URL again, this time through Tun.downloadFile straight into the public
        // Downloads folder.
        assertEquals("s.bin", Tun.downloadFile("s.bin", tls.url("/s.bin"), null, dir, "agent"));
        ds.destroy();
        tls.close();
    }

    @Test
    public void sameUrlIsFetchedOnceAndTheCancelActionStopsAndRemovesTheDownload() throws Exception {
        CountDownLatch more = new CountDownLatch(1);
        // Declares 8192 bytes but sends only 4096 before waiting up to 10 seconds on the latch,
        // which holds the download in progress while the test acts.
        server.on("/slow.bin", x -> {
            x.sendResponseHeaders(200, 8192);
            x.getResponseBody().write(new byte[4096]);
            x.getResponseBody().flush();
            more.await(10, TimeUnit.SECONDS);
            x.getResponseBody().write(new byte[4096]);
        });
        Intent start = new Intent(lp, DownloadService.class).putExtra("url", server.url("/slow.bin"))
                .putExtra("fileName", "slow.bin").putExtra("proxyPort", ProxyUtils.LOCAL_PROXY_PORT);
        ServiceController<DownloadService> ds = download(start, new ByteArrayOutputStream());
        // The same intent again, start id 2; the server must still log one request, so a URL
        // already downloading is not fetched twice.
        ds.withIntent(start).startCommand(0, 2);
        // Notification 800 is the progress notification, shown while the transfer is stalled.
        assertTrue(host.until(() -> notifications().getNotification(800) != null
                && server.requests.size() == 1));

        Notification progress = notifications().getNotification(800);
        // The first action on the progress notification is cancel; idle delivers it on the main
        // looper.
        progress.actions[0].actionIntent.send();
        idle();
        // The handler is released only after cancelling, so the rest of the body arrives for a
        // download already stopped.
        more.countDown();
        // Cancelling deletes the partial entry and removes the progress notification.
        assertTrue(host.until(() -> deleted().size() == 1));
        assertTrue(host.until(() -> notifications().getNotification(800) == null));
        // A short wait gives any restart the chance to show up as a second request.
        Thread.sleep(300);
        assertEquals(1, server.requests.size());
        ds.destroy();
    }

    @Test
    public void savingALinkFromTheLongPressMenuNeverOverwritesAndStaysInTheFolder() throws Exception {
        MyWebView wv = LaunchPad.curWV();
        // The long-press target is a link to /f.txt, which the context menu offers to save.
        shadowOf((WebView) wv).setHitTestResult(
                ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, server.url("/f.txt")));
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Saving the same link twice gives f.txt and then f(1).txt, so the second save must not
        // overwrite the first.
        for (String name : new String[] {"f.txt", "f(1).txt"}) {
            ContextMenuBuilder menu = new ContextMenuBuilder(lp);
            wv.createContextMenu(menu);
            MenuItem save = menu.getItem(0);
            assertEquals(lp.getString(R.string.save), save.getTitle().toString());
            ((MenuItemImpl) save).invoke();
            File saved = new File(dir, name);
            // The file can exist before all its bytes are written, so the test waits for both the
            // name and the full length.
            assertTrue(host.until(saved::exists));
            assertTrue(host.until(() -> saved.length() == BODY.length));
            assertArrayEquals(BODY, Files.readAllBytes(saved.toPath()));
        }

        // A name that climbs out of the folder is refused with null, and nothing is written in the
        // parent directory.
        assertNull(Tun.downloadFile("../outside.txt", server.url("/f.txt"), null, dir, "agent"));
        assertFalse(new File(dir.getParentFile(), "outside.txt").exists());
    }
}
