/*
 * Shows the bundled help page from the app's assets in a WebView with pinch zoom on and the
 * on-screen zoom buttons hidden.
 */
package com.zalvitia.fgv;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

public class HelpActivity extends BaseActivity {
    private WebView wv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cc_help);
        wv = (WebView) findViewById(R.id.wv);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setDisplayZoomControls(false);
        wv.loadUrl("file:///android_asset/help.htm");
        setTitle(getString(R.string.help));
    }

    @Override
    protected void onDestroy() {
        ((ViewGroup) wv.getParent()).removeView(wv);
        wv.destroyDrawingCache();
        wv.removeAllViews();
        wv.destroy();
        wv = null;
        super.onDestroy();
    }
}
