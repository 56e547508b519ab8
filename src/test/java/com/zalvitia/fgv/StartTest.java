/*
 * Tests a launch from the launcher intent. A connecting dialog shows first, then the VPN consent
 * request is started for result. With consent given, the browser screen opens with the local proxy
 * listening, the tunnel up and the start page in one tab. With consent refused, an alert appears
 * whose OK starts ExitActivity with the task cleared and marks the VPN service as exiting. The
 * host is stopped after each test.
 */
package com.zalvitia.fgv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void launcherReachesTheBrowserScreenThroughTheProxyAndVpn() throws Exception {
        LaunchPad lp = host.start();
        // The first dialog shown after start is the connecting dialog, which must be gone once
        // consent is asked for.
        AlertDialog connecting = (AlertDialog) ShadowDialog.getShownDialogs().get(0);

        // Waits until LaunchPad has started the consent activity; peek leaves the intent in place
        // for AppHost.answer.
        assertTrue(host.until(() -> shadowOf(lp).peekNextStartedActivityForResult() != null));
        assertFalse(connecting.isShowing());
        // the title bar does nothing until the browser screen is built
        View title = lp.getSupportActionBar().getCustomView();
        Dialog shown = ShadowDialog.getLatestDialog();
        title.performClick();
        title.performLongClick();
        // Neither click shows a new dialog, so the latest dialog is the same object as before.
        assertEquals(shown, ShadowDialog.getLatestDialog());

        // The consent intent is taken while prepare still reports consent is needed. Setting the
        // result to null afterwards makes later prepare calls report consent as granted.
        Intent prepare = VpnService.prepare(lp);
        ShadowVpnService.setPrepareResult(null);
        // answer returns the intent it answered, which must target the same component as the
        // consent intent.
        Intent consent = AppHost.answer(lp, Activity.RESULT_OK, null);
        assertEquals(prepare.getComponent(), consent.getComponent());
        // A first WebView in the map signals that the browser screen has been built.
        assertTrue(host.until(() -> LaunchPad.webviewmap.size() > 0));

        try (Socket s = new Socket("127.0.0.1", ProxyUtils.LOCAL_PROXY_PORT)) {
            assertTrue(s.isConnected());
        }
        assertTrue(host.vpn.get().isVPNEnabled());
        assertTrue(lp.vpnSwitch.isChecked());
        assertEquals("http://m.newsportal.example", LaunchPad.curWV().getUrl());
        assertEquals("1", LaunchPad.tabtextview.getText().toString());
    }

    @Test
    public void refusedConsentEndsInAnAlertWhoseOkExits() {
        LaunchPad lp = host.start();
        assertTrue(host.until(() -> shadowOf(lp).peekNextStartedActivityForResult() != null));
        // Refusing consent leads to the rejection alert checked below.
        AppHost.answer(lp, Activity.RESULT_CANCELED, null);

        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(lp.getString(R.string.vpn_rejected), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent exit = host.started(ExitActivity.class);
        assertNotNull(exit);
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The VPN service's exit flag is set along with starting the exit activity.
        assertTrue(host.vpn.get().m_bExit);
    }
}
