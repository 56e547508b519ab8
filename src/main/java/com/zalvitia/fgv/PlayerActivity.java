/*
 * Builds its layout in code: a VideoView filling a FrameLayout, with the app icon centered above
 * it when asked, and a MediaController anchored to the video. Playback starts as soon as the
 * screen is created and stops when it is destroyed.
 */
package com.zalvitia.fgv;

import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays extra_url (an HLS or audio stream) full screen with media controls. With
 * extra_show_default_artwork the app icon is shown as artwork.
 */
public class PlayerActivity extends BaseActivity {
    private VideoView m_vv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        m_vv = new VideoView(this);
        root.addView(m_vv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        if (getIntent().getBooleanExtra("extra_show_default_artwork", false)) {
            ImageView artwork = new ImageView(this);
            artwork.setImageResource(R.mipmap.ic_launcher);
            // Added after the video view, so the icon is drawn on top of it.
            root.addView(artwork, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        setContentView(root);

        MediaController mc = new MediaController(this);
        mc.setAnchorView(m_vv);
        m_vv.setMediaController(mc);
        m_vv.setVideoURI(Uri.parse(getIntent().getStringExtra("extra_url")));
        m_vv.start();
    }

    @Override
    protected void onDestroy() {
        // stopPlayback releases the player before the screen goes away.
        m_vv.stopPlayback();
        super.onDestroy();
    }
}
