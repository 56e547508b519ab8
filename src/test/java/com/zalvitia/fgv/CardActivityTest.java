/*
 * Checks the four-card stream picker and the player it opens, with activities run under
 * Robolectric. Cards are referred to by their index in CARDS, and key() feeds a D-pad press
 * through the activity and reads back which card then holds focus. The first test seeds the saved
 * card choice, moves focus, launches streams by key and by touch, and checks that the last choice
 * is written back when the picker is destroyed. The other tests cover the landscape key mapping
 * and the player's video and artwork views.
 */
package com.zalvitia.fgv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class CardActivityTest {
    /**
     * Card ids in the order the tests number them; every index in the assertions refers to this
     * array.
     */
    private static final int[] CARDS = {R.id.cardXtr01, R.id.cardXtr02, R.id.cardXtr03, R.id.cardSoh};

    /**
     * Returns the index of the card that holds focus, or -1 when none does.
     */
    private static int focused(CardActivity a) {
        for (int i = 0; i < 4; i++) {
            if (a.findViewById(CARDS[i]).hasFocus()) {
                return i;
            }
        }
        return -1;
    }

    private static int key(CardActivity a, int code) {
        // A full down-then-up pair is sent, as a real key press would be, and focus is read only
        // after both.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        return focused(a);
    }

    @Test
    public void menuOpensFourCardsThatTheDpadMovesAndThatPlayTheirStream() {
        AppHost host = new AppHost();
        LaunchPad lp = host.startToBrowser();
        ((MyApp) lp.getApplication()).m_sp.edit().putInt("player_selection", 2).commit();
        // The saved choice is set to card 2 before the picker opens, so it must open with that
        // card focused.
        lp.goNTD(null);
        // Builds the picker from the intent goNTD just started.
        ActivityController<CardActivity> c = Robolectric.buildActivity(CardActivity.class,
                host.started(CardActivity.class)).setup();
        CardActivity cards = c.get();
        // The fourth card's first child is its label, which must read the radio string.
        assertEquals(lp.getString(R.string.card_radio),
                ((TextView) ((ViewGroup) cards.findViewById(R.id.cardSoh)).getChildAt(0)).getText().toString());
        assertEquals(2, focused(cards));
        // portrait: up and down swap the rows, left and right wrap around
        assertEquals(0, key(cards, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(2, key(cards, KeyEvent.KEYCODE_DPAD_DOWN));
        // From card 2, right goes to 3, a second right wraps to 0, and left from 0 wraps back to
        // 3.
        assertEquals(3, key(cards, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(0, key(cards, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(3, key(cards, KeyEvent.KEYCODE_DPAD_LEFT));

        // Centre on the focused card 3 launches the player with the radio stream and asks it to
        // show default artwork.
        key(cards, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent play = host.started(PlayerActivity.class);
        assertEquals("http://radio.soundofhope.org/soh-live-8k", play.getStringExtra("extra_url"));
        assertTrue(play.getBooleanExtra("extra_show_default_artwork", false));

        long now = SystemClock.uptimeMillis();
        // A bare touch-down on card 1 is enough to launch its video stream, without artwork, and
        // it also moves focus to that card.
        cards.findViewById(CARDS[1]).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        play = host.started(PlayerActivity.class);
        assertEquals("http://cnhls.ntdtv.com/cn/live400/first.m3u8", play.getStringExtra("extra_url"));
        assertFalse(play.getBooleanExtra("extra_show_default_artwork", true));
        assertEquals(1, focused(cards));

        // Destroying the picker stores the last card chosen, 1, in place of the seeded 2.
        c.pause().stop().destroy();
        assertEquals(1, ((MyApp) lp.getApplication()).m_sp.getInt("player_selection", 0));
        host.stop();
    }

    @Test
    public void landscapeUpAndDownMoveLikeLeftAndRight() {
        // The device is switched to landscape before the activity is built, so the landscape key
        // mapping applies.
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<CardActivity> c = Robolectric.buildActivity(CardActivity.class).setup();
        // With no saved choice, card 0 starts focused; down steps to 1, up goes back to 0, and a
        // second up wraps to 3.
        assertEquals(0, focused(c.get()));
        assertEquals(1, key(c.get(), KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(0, key(c.get(), KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(3, key(c.get(), KeyEvent.KEYCODE_DPAD_UP));
        c.pause().stop().destroy();
    }

    @Test
    public void playerPlaysTheStreamWithControlsAndShowsArtworkOnlyWhenAsked() {
        for (boolean artwork : new boolean[] {false, true}) {
            Intent play = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                    .putExtra("extra_url", "http://127.0.0.1/stream.m3u8")
                    .putExtra("extra_show_default_artwork", artwork);
            ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, play).setup();
            // The player's own root layout, the first child of the content frame.
            ViewGroup root = (ViewGroup) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
            ShadowVideoView video = shadowOf((VideoView) root.getChildAt(0));
            assertEquals("http://127.0.0.1/stream.m3u8", video.getVideoURIString());
            // START shows that playback was started, not only that the URI was set.
            assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
            View art = root.getChildAt(1);
            if (artwork) {
                assertEquals(R.mipmap.ic_launcher, shadowOf(((ImageView) art).getDrawable()).getCreatedFromResId());
            } else {
                // With artwork off the root has no second child, so getChildAt returns null.
                assertNull(art);
            }
            c.pause().stop().destroy();
        }
    }
}
