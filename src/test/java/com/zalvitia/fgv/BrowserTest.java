/*
 * Drives LaunchPad's browser screen through AppHost. Each test starts from the launcher with the
 * VPN consent given, and ends with host.stop, which also waits for database writes to finish.
 * Robolectric's ShadowWebView records the last loaded address and counts back, forward and reload
 * calls, while performSuccessfulPageLoadClientCallbacks runs the page start and finish callbacks.
 * The helpers act on views, dialogs and keys, then idle the main looper so that posted work lands
 * before the checks. History and bookmarks are read off the main thread through stored, and popups
 * opened by a reading thread are awaited with host.until.
 */
package com.zalvitia.fgv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.viewpager.widget.ViewPager;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * The address the home button is expected to load.
     */
    private static final String HOME = "http://m.newsportal.example";
    private final AppHost host = new AppHost();
    private LaunchPad lp;

    @Before
    public void setUp() {
        // Each test gets a LaunchPad with one tab already open.
        lp = host.startToBrowser();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Looked up on each call, so it follows the current tab after a switch.
     */
    private static ShadowWebView web() {
        return shadowOf((WebView) LaunchPad.curWV());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        lp.findViewById(id).performClick();
        idle();
    }

    /**
     * Firing IME_ACTION_GO acts as the keyboard's Go key on the large address bar.
     */
    private void type(String text) {
        LaunchPad.urlText.setText(text);
        LaunchPad.urlText.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
    }

    /**
     * Runs the call on a new thread and waits for its result; a thrown exception arrives wrapped
     * by Future.get.
     */
    private static <T> T offMain(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    /**
     * Clicks an entry of a list dialog, such as the tab list.
     */
    private void choose(AlertDialog d, int item) {
        shadowOf(d).clickOnItem(item);
        idle();
    }

    private void key(int code, int flags) {
        // Only the key code and flags are set; the times, repeat count and meta state are zero.
        lp.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, 0, 0, 0, flags));
        idle();
    }

    @Test
    public void addressBarLoadsAddressesAndSearchesWords() {
        // Runs the page start and finish callbacks on the current tab before typing.
        web().performSuccessfulPageLoadClientCallbacks();
        type("example.com/a");
        assertEquals("http://example.com/a", web().getLastLoadedUrl());
        assertEquals("example.com/a", LaunchPad.urlTextSmall.getText().toString());
        assertEquals("http://example.com/a", LaunchPad.urlText.getText().toString());

        type("two words");
        // Words with a space become a search. From the Go key the query carries &ud=1; from the
        // search button below it does not.
        assertEquals("http://www.google.com/search?q=two+words&ud=1", web().getLastLoadedUrl());

        LaunchPad.urlText.setText("https://example.org/");
        click(R.id.buttonSearch);
        assertEquals("https://example.org/", web().getLastLoadedUrl());
        LaunchPad.urlText.setText("more words");
        click(R.id.buttonSearch);
        assertEquals("http://www.google.com/search?q=more+words", web().getLastLoadedUrl());

        // Blank and empty input load nothing, so the last address stays the previous search.
        LaunchPad.urlText.setText("  ");
        click(R.id.buttonSearch);
        type("");
        assertEquals("http://www.google.com/search?q=more+words", web().getLastLoadedUrl());
    }

    @Test
    public void navigationButtonsDriveTheCurrentTab() {
        ShadowWebView web = web();
        // The shadow's history gets two entries before the buttons are tried.
        web.pushEntryToHistory("http://a.test/");
        web.pushEntryToHistory("http://b.test/");
        click(R.id.back);
        assertEquals(1, web.getGoBackInvocations());
        click(R.id.forward);
        assertEquals(1, web.getGoForwardInvocations());

        web.performSuccessfulPageLoadClientCallbacks();
        click(R.id.home);
        assertEquals(HOME, web.getLastLoadedUrl());
        // After a finished load the refresh button shows. A reload brings up the small cancel
        // button, and cancelling swaps the two back.
        assertEquals(View.VISIBLE, lp.findViewById(R.id.refresh).getVisibility());
        int reloads = web.getReloadInvocations();
        click(R.id.refresh);
        assertEquals(reloads + 1, web.getReloadInvocations());
        assertEquals(View.VISIBLE, lp.findViewById(R.id.cancelSmall).getVisibility());
        click(R.id.cancelSmall);
        assertEquals(View.GONE, lp.findViewById(R.id.cancelSmall).getVisibility());
        assertEquals(View.VISIBLE, lp.findViewById(R.id.refresh).getVisibility());

        // Scaling up and then down still leaves bScaled set.
        lp.sizeUp(null);
        lp.sizeDown(null);
        assertTrue(LaunchPad.bScaled);
    }

    @Test
    public void pageListOpensFromLongPressAndChordAndBackKeyFollowsItsMode() throws Exception {
        ShadowWebView web = web();
        web.pushEntryToHistory("http://a.test/");
        web.pushEntryToHistory("http://b.test/");
        web.pushEntryToHistory("http://c.test/");
        // A long press on back lists the page history. The title shows the current position over
        // the count, and entries are numbered from 1.
        lp.findViewById(R.id.back).performLongClick();
        idle();
        AlertDialog pages = dialog();
        assertEquals(lp.getString(R.string.openpage) + " (3/3)", shadowOf(pages).getTitle().toString());
        assertEquals(3, pages.getListView().getAdapter().getCount());
        assertTrue(pages.getListView().getAdapter().getItem(2).toString().startsWith("3: "));
        pages.dismiss();

        // The d-pad chord of right then up opens a new dialog.
        key(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        key(KeyEvent.KEYCODE_DPAD_UP, 0);
        assertTrue(dialog() != pages && dialog().isShowing());
        dialog().dismiss();

        // back key, mode 0: the menu closes first, then back goes back in the page history
        lp.toggleMenuBar(null);
        assertTrue(LaunchPad.menuview.isShown());
        // A true result means the key was used, here only to close the menu.
        assertTrue(lp.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertFalse(LaunchPad.menuview.isShown());
        int backs = web.getGoBackInvocations();
        lp.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(backs + 1, web.getGoBackInvocations());

        // mode 1: back only toggles the menu
        ((MyApp) lp.getApplication()).m_sp.edit().putString("sp_backkey", "1").commit();
        // Coming back from the settings screen makes LaunchPad pick up the new back-key mode.
        lp.startActivityForResult(new Intent(lp, OptionsActivity.class), 1);
        AppHost.answer(lp, Activity.RESULT_OK, null);
        lp.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(LaunchPad.menuview.isShown());
        assertEquals(backs + 1, web.getGoBackInvocations());
    }

    /**
     * Turns checked exceptions into AssertionError so that database reads fit inside the
     * BooleanSupplier lambdas given to until.
     */
    private <T> T stored(Callable<T> count) {
        try {
            return offMain(count);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The latest PopupWindow that Robolectric saw in this application.
     */
    private PopupWindow popup() {
        return shadowOf(lp.getApplication()).getLatestPopupWindow();
    }

    /** Waits for the popup that the list's reading thread opens, and returns its list. */
    private ListView popupList(PopupWindow before, int id) {
        // Comparing with the popup seen before makes sure a new one opened, rather than the
        // earlier one still on record.
        assertTrue(host.until(() -> popup() != before && popup().isShowing()));
        return popup().getContentView().findViewById(id);
    }

    /**
     * Entries are found by address rather than by position.
     */
    private static int indexOf(ListView list, String url) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((HisBkBase) list.getAdapter().getItem(i)).getUrl().equals(url)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void finishedPagesAreRecordedAndTheHistoryPopupOpensDeletesAndClears() {
        web().performSuccessfulPageLoadClientCallbacks();
        type("a.test/");
        // A blank page comes in between, then the second address. Once the writes from their
        // threads land, two entries are stored.
        LaunchPad.curWV().loadUrl("about:blank");
        idle();
        type("b.test/");
        assertTrue(host.until(() -> stored(() -> LaunchPad.db.getHistory().size()) == 2));

        lp.popHistory(null);
        ListView list = popupList(null, R.id.historylist);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list, indexOf(list, "http://a.test/"), 0);
        // The positive button opens the chosen entry in the current tab and closes the popup.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(popup().isShowing());
        assertEquals("http://a.test/", web().getLastLoadedUrl());

        PopupWindow first = popup();
        lp.popHistory(null);
        list = popupList(first, R.id.historylist);
        list.performItemClick(list, indexOf(list, "http://b.test/"), 0);
        // The neutral button deletes the entry from the list at once, and from the database later.
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(host.until(() -> stored(() -> LaunchPad.db.getHistory().size()) == 1));

        // Clearing empties the shown list first, then the database.
        lp.clearAllHistory(null);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(host.until(() -> stored(() -> LaunchPad.db.getHistory().size()) == 0));
        lp.exitHistory(null);
        assertFalse(popup().isShowing());
    }

    @Test
    public void bookmarkIsAddedFromTheMenuThenOpenedDeletedAndCleared() {
        web().performSuccessfulPageLoadClientCallbacks();
        type("a.test/");
        // The title is set directly, since no real page supplies one here.
        LaunchPad.curWV().currentTitle = "Page A";
        lp.popAddBookmark(null);
        AlertDialog add = dialog();
        EditText url = add.findViewById(R.id.aburledit), title = add.findViewById(R.id.abtitleedit);
        assertEquals("http://a.test/", url.getText().toString());
        assertEquals("Page A", title.getText().toString());
        title.setText("Edited");
        press(add, DialogInterface.BUTTON_POSITIVE); // the positive button is Cancel
        lp.popAddBookmark(null);
        ((EditText) dialog().findViewById(R.id.abtitleedit)).setText("Kept");
        press(dialog(), DialogInterface.BUTTON_NEGATIVE); // Save
        assertTrue(host.until(() -> stored(() -> LaunchPad.db.getBookmark().size()) == 1));
        // Only the dialog confirmed with Save is stored, with its edited title.
        assertEquals("Kept", stored(() -> LaunchPad.db.getBookmark().get(0).getTitle()));

        lp.updateBookmark(null); // a second entry with the same address
        assertTrue(host.until(() -> stored(() -> LaunchPad.db.getBookmark().size()) == 2));
        lp.mgrBookmark(null);
        ListView list = popupList(null, R.id.bookmarklist);
        assertEquals(2, list.getAdapter().getCount());
        // Position 0 opens the bookmark in the current tab.
        list.performItemClick(list, 0, 0);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://a.test/", web().getLastLoadedUrl());

        PopupWindow first = popup();
        lp.mgrBookmark(null);
        list = popupList(first, R.id.bookmarklist);
        list.performItemClick(list, 0, 0);
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, list.getAdapter().getCount());
        // deleted by address: both entries of a.test go
        assertTrue(host.until(() -> stored(() -> LaunchPad.db.getBookmark().size()) == 0));

        lp.updateBookmark(null);
        assertTrue(host.until(() -> stored(() -> LaunchPad.db.getBookmark().size()) == 1));
        lp.clearAllBookmark(null);
        assertTrue(host.until(() -> stored(() -> LaunchPad.db.getBookmark().size()) == 0));
        lp.exitBookmark(null);
        assertFalse(popup().isShowing());
    }

    @Test
    public void newWindowsOpenTabsThatTheCloseButtonAndTabListManage() {
        MyWebView first = LaunchPad.curWV();
        // WebViewTransport is an inner class, so it is created from the first tab.
        WebView.WebViewTransport transport = first.new WebViewTransport();
        // Its target is a main-looper handler, so sendToTarget in onCreateWindow can deliver it.
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // Calls the tab's WebChromeClient directly, as a page asking for a new window would.
        assertTrue(shadowOf((WebView) first).getWebChromeClient().onCreateWindow(first, false, true, msg));
        assertEquals(2, LaunchPad.webviewmap.size());
        assertEquals(LaunchPad.curWV(), transport.getWebView());
        // The tab counter and the close button reflect the second tab; with one tab left, the
        // button hides again.
        assertEquals("2", LaunchPad.tabtextview.getText().toString());
        View close = lp.getSupportActionBar().getCustomView().findViewById(R.id.btnClose);
        assertEquals(View.VISIBLE, close.getVisibility());

        // A long press on the tab image lists the tabs, with the current one over the count.
        // Choosing the first puts its view back in wv_group.
        lp.findViewById(R.id.tabimg).performLongClick();
        idle();
        AlertDialog tabs = dialog();
        assertEquals(lp.getString(R.string.opentab) + " (2/2)", shadowOf(tabs).getTitle().toString());
        choose(tabs, 0);
        assertEquals(first, LaunchPad.curWV());
        assertEquals(lp.findViewById(R.id.wv_group), first.getParent());

        // Closing removes the current tab and destroys its WebView.
        close.performClick();
        idle();
        assertEquals(1, LaunchPad.webviewmap.size());
        assertEquals(View.GONE, close.getVisibility());
        assertTrue(first != LaunchPad.curWV());
        assertTrue(shadowOf((WebView) first).wasDestroyCalled());
    }

    /**
     * popTab only records a start for result, so the TabActivity is built from that intent by
     * hand.
     */
    private ActivityController<TabActivity> tabScreen() {
        lp.popTab(null);
        return Robolectric.buildActivity(TabActivity.class,
                shadowOf(lp).getNextStartedActivityForResult().intent).setup();
    }

    @Test
    public void tabScreenShowsOpensAddsAndDeletesTabs() {
        web().performSuccessfulPageLoadClientCallbacks();
        type("a.test/");
        // The new tab becomes current, so the second load goes into it.
        lp.createWebView(true);
        shadowOf((WebView) LaunchPad.curWV()).performSuccessfulPageLoadClientCallbacks();
        type("b.test/");
        ActivityController<TabActivity> tc = tabScreen();
        TabActivity tab = tc.get();
        assertEquals(lp.getString(R.string.tab) + " 2/2", tab.getTitle().toString());
        assertEquals("2: http://b.test/", ((Button) tab.findViewById(R.id.btnPagerTitle)).getText().toString());
        // Both tabs have pictures by the time the tab screen is built.
        assertNotNull(LaunchPad.webviewmap.get(0).getSnapshot());
        assertNotNull(LaunchPad.webviewmap.get(1).getSnapshot());

        // a double tap on the first page's picture opens that tab
        ((RadioGroup) tab.findViewById(R.id.radioGroup)).check(0);
        View page = ((ViewPager) tab.findViewById(R.id.pager)).getChildAt(0);
        // One tap keeps the screen open. The second tap, making a double tap, finishes it, and
        // returnResult passes the choice back to LaunchPad.
        page.performClick();
        assertFalse(tab.isFinishing());
        page.performClick();
        AppHost.returnResult(lp, tc);
        assertEquals(LaunchPad.webviewmap.get(0), LaunchPad.curWV());
        assertEquals("http://a.test/", LaunchPad.urlText.getText().toString());

        // the button opens the shown tab
        tc = tabScreen();
        ((RadioGroup) tc.get().findViewById(R.id.radioGroup)).check(1);
        tc.get().findViewById(R.id.btnPagerTitle).performClick();
        AppHost.returnResult(lp, tc);
        assertEquals(LaunchPad.webviewmap.get(1), LaunchPad.curWV());

        // add: a new blank tab with the address bar ready
        tc = tabScreen();
        tc.get().findViewById(R.id.addtab).performClick();
        AppHost.returnResult(lp, tc);
        assertEquals(3, LaunchPad.webviewmap.size());
        // The new tab is the third one, at index 2.
        assertEquals(2, LaunchPad.curWebView);
        assertEquals(View.VISIBLE, lp.findViewById(R.id.searchviewlarge).getVisibility());
        assertTrue(LaunchPad.urlText.hasFocus());
        assertEquals("", LaunchPad.urlText.getText().toString());

        // delete a middle tab, whose place the next one takes, then the last tab, then all but the
        // first on a long press
        lp.createWebView(true);
        tc = tabScreen();
        tab = tc.get();
        RadioGroup group = tab.findViewById(R.id.radioGroup);
        group.check(1);
        tab.findViewById(R.id.deltab).performClick();
        assertEquals(3, LaunchPad.webviewmap.size());
        assertEquals(lp.getString(R.string.tab) + " 2/3", tab.getTitle().toString());
        // The blank tab added earlier now sits in second place.
        assertEquals("2: " + lp.getString(R.string.newtab), ((Button) tab.findViewById(R.id.btnPagerTitle)).getText().toString());
        group.check(2);
        tab.findViewById(R.id.deltab).performClick();
        assertEquals(2, LaunchPad.webviewmap.size());
        assertEquals(2, group.getChildCount());
        assertEquals(lp.getString(R.string.tab) + " 2/2", tab.getTitle().toString());
        // A long press deletes every tab but the first.
        tab.findViewById(R.id.deltab).performLongClick();
        assertEquals(1, LaunchPad.webviewmap.size());
        assertEquals(lp.getString(R.string.tab) + " 1/1", tab.getTitle().toString());
        tab.findViewById(R.id.btnPagerTitle).performClick();
        AppHost.returnResult(lp, tc);
        assertEquals(0, LaunchPad.curWebView);
        assertEquals("1", LaunchPad.tabtextview.getText().toString());

        // a ninth tab is refused with its message
        while (LaunchPad.webviewmap.size() < TabActivity.TAB_LIMIT) {
            lp.createWebView(true);
        }
        tc = tabScreen();
        tc.get().findViewById(R.id.addtab).performClick();
        // The refused add keeps the tab screen open and shows the tablimited toast.
        assertFalse(tc.get().isFinishing());
        assertEquals(lp.getString(R.string.tablimited), ShadowToast.getTextOfLatestToast());
        // The screen did not finish, so it is destroyed directly rather than through returnResult,
        // which would fail.
        tc.destroy();
    }
}
