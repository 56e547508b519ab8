/*
 * Shows four channel cards and lets the user pick one by touch or D-pad, then opens PlayerActivity
 * on that card's stream. m_nIndex is the one selection shared by the key handlers, the listeners
 * and the launcher. Moving it calls requestFocus, and the focus listener then restyles the card.
 * The selection is loaded from SharedPreferences at creation and saved on destroy only if it
 * changed.
 */
package com.zalvitia.fgv;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.transition.ChangeTransform;
import android.transition.TransitionManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import androidx.cardview.widget.CardView;

import com.zalvitia.fgv.databinding.ActivityCardBinding;

@SuppressLint({"ClickableViewAccessibility"})
public class CardActivity extends BaseActivity {

    // Indexed like m_cv, cards 0 to 3; only index 3 is launched with the default-artwork flag set.
    private static final String[] CHN_URL = new String[]{
            "http://cnhls.ntdtv.com/cn/live150/first.m3u8",
            "http://cnhls.ntdtv.com/cn/live400/first.m3u8",
            "http://cnhls.ntdtv.com/cn/live800/first.m3u8",
            "http://radio.soundofhope.org/soh-live-8k"};

    private ActivityCardBinding binding;
    private boolean m_bLand;
    private CardView[] m_cv;
    private int m_nIndex = 0;
    private int m_nIndex0;

    // Focused cards overshoot to 110% scale; others return to 100%.
    private void animateByFocus(View v, boolean hasFocus) {
        ChangeTransform changeTransform = new ChangeTransform();
        changeTransform.setInterpolator(new OvershootInterpolator());
        TransitionManager.beginDelayedTransition(binding.clRoot, changeTransform);
        float scale = hasFocus ? 1.1f : 1f;
        v.setScaleX(scale);
        v.setScaleY(scale);
    }

    private void getSelection() {
        m_nIndex0 = m_nIndex = ((MyApp) getApplication()).m_sp.getInt(Util.PREF_SELECTION, 0);
    }

    // Steps through the four cards with wrap-around, e.g. left from 0 gives 3 and right from 3
    // gives 0.
    private void goLR(boolean bLeft) {
        if (bLeft) {
            if (--m_nIndex < 0) m_nIndex = 3;
        } else {
            if (++m_nIndex > 3) m_nIndex = 0;
        }
        setFocus();
    }

    // In landscape, up acts as left and down as right. Otherwise the cards form two rows of two
    // and both keys jump rows: 0 and 1 become 2 and 3, and 2 and 3 become 0 and 1.
    private void goUD(boolean bUp) {
        if (m_bLand) {
            goLR(bUp);
        } else {
            m_nIndex = m_nIndex < 2 ? m_nIndex + 2 : m_nIndex - 2;
            setFocus();
        }
    }

    private void initFocus() {
        getSelection();
        setFocus();
    }

    private void initView() {

        // On press, selects the touched card, focuses it and starts playback; returning false
        // leaves the event to the view's normal handling.
        View.OnTouchListener _touch = (v, event) -> {
            if (event.getAction() != MotionEvent.ACTION_DOWN) return false;
            for (int i = 0; i < 4; i++) {
                if (m_cv[i] == v) {
                    m_nIndex = i;
                    break;
                }
            }
            setFocus();
            showProgram();
            return false;
        };

        // Sets the selection to the card whose focus changed, whether gained or lost, before
        // restyling it.
        View.OnFocusChangeListener _focus = (v, hasFocus) -> {
            for (int i = 0; i < 4; i++) {
                if (m_cv[i] == v) {
                    m_nIndex = i;
                    break;
                }
            }
            respondToFocusChanged(m_cv[m_nIndex], hasFocus);
        };

        for (int i = 0; i < 4; i++) {
            m_cv[i].setOnTouchListener(_touch);
            m_cv[i].setOnFocusChangeListener(_focus);
        }
    }

    private void respondToFocusChanged(CardView cv, boolean hasFocus) {
        // Focused cards turn orange and unfocused ones gray; the scale animation runs only when
        // Util.V5P is set.
        int color = hasFocus ? android.R.color.holo_orange_dark : R.color.gray;
        cv.setCardBackgroundColor(getResources().getColor(color));
        if (Util.V5P)
            animateByFocus(cv, hasFocus);
    }

    private void saveSelection() {
        if (m_nIndex != m_nIndex0) {
            ((MyApp) getApplication()).m_sp.edit().putInt(Util.PREF_SELECTION, m_nIndex).apply();
        }
    }

    private void setFocus() {
        m_cv[m_nIndex].requestFocus();
    }

    private void showProgram() {
        Intent _i = new Intent(this, PlayerActivity.class);
        _i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _i.putExtra("extra_url", CHN_URL[m_nIndex]);
        _i.putExtra("extra_show_default_artwork", m_nIndex == 3);
        startActivity(_i);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events of the five D-pad keys are consumed; their key-up events and all
        // other keys go to the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    goLR(true);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    goLR(false);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    goUD(false);
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    goUD(true);
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    showProgram();
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityCardBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Cards are stored in on-screen order before initView, since the listeners find an index
        // by matching in m_cv. initFocus runs last, so the focus listener colors the first card.
        m_bLand = Util.isLandScape(this);
        m_cv = new CardView[4];
        m_cv[0] = binding.cardXtr01;
        m_cv[1] = binding.cardXtr02;
        m_cv[2] = binding.cardXtr03;
        m_cv[3] = binding.cardSoh;
        initView();
        initFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        saveSelection();
    }
}
