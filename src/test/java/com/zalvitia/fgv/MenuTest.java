/*
 * Tests the browser's menus, settings, exception list, feedback and exit through a full app start
 * hosted by AppHost. setUp installs five packages in the shadow package manager before the start.
 * Four of them ask for INTERNET, one of those with uid 1000; the fifth asks only for CAMERA.
 * Dialogs are reached through the latest AlertDialog shadow, and the main looper is idled so that
 * posted work runs before each assertion. Background VPN and proxy state is awaited with
 * host.until. Activities started for result are built from the intent LaunchPad started, and their
 * results are fed back with AppHost.returnResult.
 */
package com.zalvitia.fgv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import stubs.vpn.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Not final: the exception-list test replaces the host to simulate a second start.
     */
    private AppHost host = new AppHost();
    private LaunchPad lp;

    @Before
    public void setUp() {
        install("com.tencent.mm", "WeChat", 10100, Manifest.permission.INTERNET);
        install("com.example.reader", "Reader", 10101, Manifest.permission.INTERNET);
        install("com.example.game", "Game", 10102, Manifest.permission.INTERNET);
        install("com.example.offline", "Offline", 10103, Manifest.permission.CAMERA);
        // The exception list later counts four rows, so neither this uid-1000 package nor the
        // CAMERA-only one is listed.
        install("com.android.system", "System", 1000, Manifest.permission.INTERNET);
        lp = host.startToBrowser();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void install(String pkg, String label, int uid, String permission) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.uid = uid;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.requestedPermissions = new String[] {permission};
        // Registering with the shadow package manager before startToBrowser lets the app's package
        // queries during start see these apps.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    private void idle() {
        // Runs every task posted to the main looper that is due now, such as dialog button
        // handlers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void moreMenu(int item) {
        // The view argument is unused by the handler, so null is passed. In these tests, item 0
        // opens settings, 1 opens help and 2 opens about.
        lp.moreMenu(null);
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    @Test
    public void vpnSwitchStopsAndStartsTheTunnelAndALostConsentIsAFailure() {
        lp.vpnSwitch.setChecked(false);
        // Checked right away without waiting, so switching off stops the tunnel before setChecked
        // returns.
        assertFalse(host.vpn.get().isVPNEnabled());
        // The builder's list is compared by identity below, so a rebuilt interface, not just the
        // enabled flag, proves the tunnel came back.
        List<String> before = ShadowVpnServiceBuilder.excluded;
        lp.vpnSwitch.setChecked(true);
        // up again once the new interface is set up
        assertTrue(host.until(() -> host.vpn.get().isVPNEnabled() && ShadowVpnServiceBuilder.excluded != before));

        // consent revoked: the restarted tunnel gets no interface, which is reported, not "VPN_On"
        ShadowVpnService.setPrepareResult(new Intent());
        // A non-null prepare result means VpnService.prepare reports that consent is needed.
        host.vpn.get().restartVpn();
        assertTrue(host.until(() -> "FAILED".equals(host.vpn.get().getLiveStatus().getValue())
                && !host.vpn.get().isVPNEnabled()));
        // The failure shows the connection-failed message in a dialog.
        assertEquals(lp.getString(R.string.conn_failed), shadowOf(dialog()).getMessage().toString());
        // with consent again, the tunnel runs again
        ShadowVpnService.setPrepareResult(null);
        host.vpn.get().startVPN();
        assertTrue(host.until(() -> "VPN_On".equals(host.vpn.get().getLiveStatus().getValue())));
    }

    private ActivityController<VPNListActivity> exceptionList() {
        // getNextStartedActivityForResult consumes the recorded intent, so each opening of the
        // list needs its own start by LaunchPad.
        Intent open = shadowOf(lp).getNextStartedActivityForResult().intent;
        ActivityController<VPNListActivity> c = Robolectric.buildActivity(VPNListActivity.class, open).setup();
        // Measuring and laying out the list in a 480×2000 frame makes it create row views; without
        // this, getChildAt finds no rows.
        c.get().findViewById(R.id.lvSMS).measure(0, 0);
        c.get().findViewById(R.id.lvSMS).layout(0, 0, 480, 2000);
        return c;
    }

    private static String count(Activity a) {
        // The action bar's second title shows "checked/total", for example "1/4" when one of four
        // rows is checked.
        return ((TextView) ((androidx.appcompat.app.AppCompatActivity) a).getSupportActionBar()
                .getCustomView().findViewById(R.id.tvTitle2)).getText().toString();
    }

    /** The list's rows are bound again on the next frame, before the user can touch them. */
    private void relayout() {
        // Advancing the looper 100 ms lets the rebind after a menu choice run, so the checkbox
        // states and the counter are current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void exceptionListShowsInternetAppsAndItsChoicesReachTheVpn() {
        // the first-run alert offers the list, once
        AlertDialog first = dialog();
        // The neutral button of this first-run alert opens the exception list for result.
        assertEquals(lp.getString(R.string.vpn_set_alert), shadowOf(first).getMessage().toString());
        first.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        ActivityController<VPNListActivity> c = exceptionList();
        VPNListActivity list = c.get();
        ListView rows = list.findViewById(R.id.lvSMS);
        assertEquals(4, rows.getCount()); // this app too, with the three others that ask for INTERNET
        assertEquals("1/4", count(list));
        // The first row is the first installed package, shown as its label with its uid in
        // parentheses and checked by default; it is the one checked row behind "1/4".
        View wechat = rows.getChildAt(0);
        assertEquals("WeChat (10100)", ((TextView) wechat.findViewById(R.id.tv1)).getText().toString());
        assertTrue(((CheckBox) wechat.findViewById(R.id.cb1)).isChecked());

        // Unchecking row 0 and checking row 2 leaves the count at 1/4, since 1 − 1 + 1 = 1.
        wechat.findViewById(R.id.cb1).performClick();
        rows.getChildAt(2).findViewById(R.id.cb1).performClick();
        assertEquals("1/4", count(list));
        // The second text of a row holds the package name that is later looked for in the VPN's
        // excluded list.
        String added = ((TextView) rows.getChildAt(2).findViewById(R.id.tv2)).getText().toString();

        list.findViewById(R.id.btnMenu).performClick();
        shadowOf(dialog()).clickOnItem(1); // check all
        relayout();
        assertEquals("4/4", count(list));
        list.findViewById(R.id.btnMenu).performClick();
        shadowOf(dialog()).clickOnItem(2); // uncheck all
        relayout();
        assertEquals("0/4", count(list));
        list.findViewById(R.id.btnMenu).performClick();
        shadowOf(dialog()).clickOnItem(0); // reset: the defaults
        relayout();
        assertEquals("1/4", count(list));
        // After reset, the same two clicks bring back the custom choice: row 0 off and row 2 on.
        rows.getChildAt(0).findViewById(R.id.cb1).performClick();
        rows.getChildAt(2).findViewById(R.id.cb1).performClick();

        list.findViewById(R.id.btnOK).performClick();
        // Hands the list's OK result back to LaunchPad, which saves the choice and restarts the
        // tunnel with it.
        AppHost.returnResult(lp, c);
        // The exclusions only show once a new interface is built, so the test waits for both the
        // running tunnel and the added package.
        assertTrue(host.until(() -> host.vpn.get().isVPNEnabled()
                && ShadowVpnServiceBuilder.excluded.contains(added)));
        assertFalse(ShadowVpnServiceBuilder.excluded.contains("com.tencent.mm"));
        // The app's own package is excluded too, although getList below returns only the user's
        // choice.
        assertTrue(ShadowVpnServiceBuilder.excluded.contains(lp.getPackageName()));
        assertEquals(Arrays.asList(added), VPNListActivity.getList(lp, true));

        // from the menu; Cancel keeps what was saved
        lp.editVpnRule(null);
        c = exceptionList();
        assertEquals("1/4", count(c.get()));
        ((ListView) c.get().findViewById(R.id.lvSMS)).getChildAt(1).findViewById(R.id.cb1).performClick();
        c.get().findViewById(R.id.btnCancel).performClick();
        AppHost.returnResult(lp, c);
        assertEquals(Arrays.asList(added), VPNListActivity.getList(lp, true));

        // the first-run alert does not come again
        host.stop();
        // Clearing the recorded dialogs means dialog() sees only those from the new start, or null
        // if none was shown.
        ShadowAlertDialog.reset();
        host = new AppHost();
        lp = host.startToBrowser();
        // When no dialog is shown the comparison is with null, which also passes.
        assertFalse(lp.getString(R.string.vpn_set_alert).equals(
                dialog() == null ? null : shadowOf(dialog()).getMessage().toString()));
    }

    @Test
    public void settingsAreStoredAndAppliedOnReturnAndAtTheNextStart() {
        moreMenu(0);
        // moreMenu(0) started the options screen for result, so its finish result reaches
        // LaunchPad through returnResult.
        Intent open = shadowOf(lp).getNextStartedActivityForResult().intent;
        assertEquals(OptionsActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<OptionsActivity> c = Robolectric.buildActivity(OptionsActivity.class, open).setup();
        PreferenceFragment screen = (PreferenceFragment) c.get().getFragmentManager()
                .findFragmentById(android.R.id.content);
        ((ListPreference) screen.findPreference("sp_theme")).setValue("1");
        ((ListPreference) screen.findPreference("sp_backkey")).setValue("1");
        ((CheckBoxPreference) screen.findPreference("sp_blankpage")).setChecked(true);
        c.get().finish();
        AppHost.returnResult(lp, c);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertTrue(((MyApp) lp.getApplication()).m_sp.getBoolean("sp_blankpage", false));
        // In back-key mode 1, Back shows the menu instead of going back.
        lp.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null); // back-key mode 1: the menu
        assertTrue(LaunchPad.menuview.isShown());

        // With the theme reset to 0 first, the mode seen after onCreate must come from the stored
        // preference applied at application start.
        Util.setTheme(0);
        lp.getApplication().onCreate(); // the next start
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // AppCompatDelegate's default night mode is static, so it is reset again for tests that
        // run later in the same JVM.
        Util.setTheme(0);
    }

    @Test
    public void helpOpensItsPageAndAboutShowsTheVersions() throws Exception {
        moreMenu(1);
        // host.started returns the intent recorded for that activity class.
        Intent help = host.started(HelpActivity.class);
        ActivityController<HelpActivity> c = Robolectric.buildActivity(HelpActivity.class, help).setup();
        WebView page = c.get().findViewById(R.id.wv);
        assertEquals("file:///android_asset/help.htm", shadowOf(page).getLastLoadedUrl());
        try (InputStream in = c.get().getAssets().open("help.htm")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h2>Help</h2>"));
        }
        // The activity and its WebView are destroyed before the next menu action.
        c.destroy();

        String model = Build.MODEL;
        moreMenu(2);
        // With no WebView package known, the fifth format argument is empty; once a package is
        // set, the message ends with its version.
        assertEquals(String.format(lp.getString(R.string.about_info), "1.0", model, Build.HARDWARE,
                Build.VERSION.RELEASE, ""), shadowOf(dialog()).getMessage().toString());
        PackageInfo webview = new PackageInfo();
        webview.versionName = "120.0.1";
        ShadowWebView.setCurrentWebViewPackage(webview);
        moreMenu(2);
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("WebView: 120.0.1"));
    }

    @Test
    public void feedbackIsCopiedThenSavedToDownloads() {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Whatever the update service writes to Downloads goes into this stream, so the saved
        // bytes can be compared.
        AppHost.captureDownloads(host.update.get(), saved);
        lp.feedback(null);
        ClipboardManager clip = (ClipboardManager) lp.getSystemService(Context.CLIPBOARD_SERVICE);
        // The feedback text is copied to the clipboard before the app asks whether to save it.
        assertEquals("test", clip.getPrimaryClip().getItemAt(0).getText().toString());
        AlertDialog ask = dialog();
        assertEquals(lp.getString(R.string.feedback_copy) + "\n" + lp.getString(R.string.feedback_asksave),
                shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("test", saved.toString());
        String said = shadowOf(dialog()).getMessage().toString();
        // The saved path is checked by pattern: a fixed prefix, a fourteen-digit part and ".txt".
        assertTrue(said, said.matches(lp.getString(R.string.feedback_save)
                + ":\n/sdcard/Download/fg_feedback_\\d{14}\\.txt"));
    }

    @Test
    public void exitAsksWithTheVpnOnThenClosesTheAppAndTearsDownVpnAndProxy() throws Exception {
        // The port is read before exit so the test can probe whether anything still listens on it
        // afterwards.
        int port = ProxyUtils.LOCAL_PROXY_PORT;
        lp.askExit(null);
        // The negative button cancels: no ExitActivity is started and LaunchPad does not finish.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(host.started(ExitActivity.class));
        assertFalse(lp.isFinishing());

        lp.askExit(null);
        assertEquals(lp.getString(R.string.want_exit), shadowOf(dialog()).getTitle().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent exit = host.started(ExitActivity.class);
        // The exit intent must clear the task so that LaunchPad is destroyed along with it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Android clears the task: LaunchPad goes, which unbinds the services, and the services
        // that nothing binds any more go too.
        ExitActivity closing = Robolectric.buildActivity(ExitActivity.class, exit).create().get();
        assertTrue(closing.isFinishing());
        host.stop();
        assertTrue(lp.isDestroyed());
        assertFalse(host.vpn.get().isVPNEnabled());
        // A refused connection proves the proxy has closed; a successful one fails the test.
        try (Socket s = new Socket("127.0.0.1", port)) {
            throw new AssertionError("the proxy still listens");
        } catch (ConnectException e) {
            // closed, as it should be
        }
    }
}
