/*
 * One browser tab, built as a WebView with JavaScript, pinch zoom without on-screen buttons, and
 * support for multiple windows. Its page callbacks keep currentUrl and currentTitle up to date for
 * every tab. They touch LaunchPad's shared address bar, progress bar and title only while
 * isCurrent is set, and they record each finished page in the history database. Downloads, link
 * saves and new windows go through the parent LaunchPad given by setParentActivity, which must be
 * set before these callbacks run. Pausing the tab keeps a scaled-down picture of it for the tab
 * screen.
 */
package com.zalvitia.fgv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Message;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvitia.fgv.service.DownloadService;

import java.io.File;

/**
 * One browser tab. The current tab keeps LaunchPad's address bar, title, progress bar and
 * stop/refresh button up to date; every finished page goes into the history.
 */
public class MyWebView extends WebView {
    /**
     * snapshot_url and snapshot_title are copied at capture time, so the tab screen's label
     * matches the picture even after the page changes.
     */
    public String currentUrl, currentTitle, snapshot_url, snapshot_title;
    /**
     * isCurrent marks the tab shown on screen; only tabs with m_bMain set may open new windows.
     */
    public boolean isCurrent, m_bMain;
    private LaunchPad parent;
    private Bitmap snapshot;

    public MyWebView(Context context) {
        super(context);
        WebSettings ws = getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        // Without multiple-window support, the ChromeClient's onCreateWindow is not called.
        ws.setSupportMultipleWindows(true);
        setWebViewClient(new Client());
        setWebChromeClient(new ChromeClient());
        // The parent decides whether to run the given task. That task starts DownloadService with
        // the request's details, a file name guessed from the address, Content-Disposition and
        // MIME type, and the local proxy port.
        setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                parent.onDownloadFile(url, () -> getContext().startService(
                        new Intent(getContext(), DownloadService.class)
                                .putExtra("url", url)
                                .putExtra("userAgent", userAgent)
                                .putExtra("contentDisposition", contentDisposition)
                                .putExtra("mimeType", mimeType)
                                .putExtra("contentLength", contentLength)
                                .putExtra("fileName", URLUtil.guessFileName(url, contentDisposition, mimeType))
                                .putExtra("proxyPort", ProxyUtils.LOCAL_PROXY_PORT))));
        if (!ProxyUtils.PROXY_OVERRIDE) {
            ProxyUtils.setProxy(context, this);
        }
    }

    public void setParentActivity(LaunchPad activity) {
        parent = activity;
    }

    public void setCurrentUrl(String url) {
        currentUrl = url;
    }

    /**
     * Keeps the page's address, title and a picture of it scaled down by
     * LaunchPad.snapshot_compress_size, for the tab screen.
     */
    public void capture() {
        snapshot_url = currentUrl;
        snapshot_title = currentTitle;
        int scale = LaunchPad.snapshot_compress_size;
        // Example: a 1080 by 1920 view with a scale of 4 gives a 270 by 480 picture. A 0 by 0 view
        // that has not been laid out still gets a 1 by 1 bitmap, since createBitmap refuses zero
        // sizes.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth() / scale, 1),
                Math.max(getHeight() / scale, 1), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // Shrinking the canvas lets the full-size view draw into the smaller bitmap.
        canvas.scale(1f / scale, 1f / scale);
        draw(canvas);
        snapshot = bitmap;
    }

    public Bitmap getSnapshot() {
        return snapshot;
    }

    /**
     * A tab leaves the screen paused, so its snapshot is kept then.
     */
    @Override
    public void onPause() {
        // The picture is taken before the WebView pauses.
        capture();
        super.onPause();
    }

    /**
     * The long-press menu on a link or an image offers to save its target into the downloads
     * folder, through the local proxy, off the main thread.
     */
    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
        HitTestResult hit = getHitTestResult();
        int type = hit.getType();
        // Other hit types, such as plain text or edit fields, get no Save item.
        if (type != HitTestResult.SRC_ANCHOR_TYPE && type != HitTestResult.IMAGE_TYPE
                && type != HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            return;
        }
        final String url = hit.getExtra();
        final String userAgent = getSettings().getUserAgentString();
        menu.add(R.string.save).setOnMenuItemClickListener(item -> {
            // The download runs on its own thread, away from the main thread. The toast is posted
            // back to the main thread and names the saved file, or the guessed name when
            // Tun.downloadFile returns null.
            parent.saveUrlAsFile(() -> new Thread(() -> {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                dir.mkdirs();
                String name = URLUtil.guessFileName(url, null, null);
                String saved = Tun.downloadFile(name, url, null, dir, userAgent);
                parent.runOnUiThread(() -> Util.toast(getContext().getString(saved != null
                        ? R.string.download_completed : R.string.download_failed) + " "
                        + (saved != null ? saved : name), true));
            }).start());
            return true;
        });
    }

    private void showProgress(boolean loading) {
        LaunchPad.setCancelBtn(loading);
        LaunchPad.progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private class Client extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // currentUrl changes even for background tabs, so switching to one of them shows its
            // own address.
            currentUrl = url;
            if (isCurrent) {
                showProgress(true);
                LaunchPad.switchSearchView(false, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            currentUrl = url;
            String title = view.getTitle();
            // A null title keeps the one already known.
            if (title != null) {
                currentTitle = title;
            }
            if (isCurrent) {
                showProgress(false);
                LaunchPad.switchSearchView(false, url);
                parent.setTitle(currentTitle);
            }
            // Nothing is recorded while LaunchPad.db is null, or for addresses that
            // Tun.isIgnoredUrl rejects.
            if (LaunchPad.db != null && !Tun.isIgnoredUrl(url)) {
                LaunchPad.db.updateHistory(currentTitle, url);
            }
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (isCurrent) {
                LaunchPad.progressBar.setProgress(newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            currentTitle = title;
            if (isCurrent) {
                parent.setTitle(title);
            }
        }

        /**
         * A page that asks for a new window gets a new tab.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            if (!m_bMain) {
                return false;
            }
            // The new tab is handed back through the transport and the message is sent, so the
            // requested page loads in that tab.
            WebViewTransport transport = (WebViewTransport) resultMsg.obj;
            transport.setWebView(parent.createWebView(true));
            resultMsg.sendToTarget();
            return true;
        }
    }
}
