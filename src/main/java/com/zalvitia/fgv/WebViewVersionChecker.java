package com.zalvitia.fgv;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

public class WebViewVersionChecker {

    /**
     * The version name of the installed WebView package, or null when it cannot be told.
     */
    static String getWebViewVer() {
        // WebView.getCurrentWebViewPackage exists only from API 26, so older systems always get
        // null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        PackageInfo pi = WebView.getCurrentWebViewPackage();
        return pi == null ? null : pi.versionName;
    }
}
