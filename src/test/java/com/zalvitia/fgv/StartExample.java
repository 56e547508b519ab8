/*
 * Runs the app to its browser screen and prints the title, the two address-bar texts, the tab
 * count, the VPN switch state and the local proxy port. It then draws the decor view into a bitmap
 * and saves it as a PNG. NATIVE graphics mode makes Robolectric render real pixels rather than
 * blank drawing calls.
 */
package com.zalvitia.fgv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start example (see README): from the launcher intent to the browser screen, through the
 * app's real services, then prints what the screen shows and saves a screenshot under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        LaunchPad lp = host.startToBrowser();
        View title = lp.getSupportActionBar().getCustomView();
        System.out.println("Title:       " + ((TextView) title.findViewById(R.id.tvTitle)).getText());
        System.out.println("Address bar: " + LaunchPad.urlTextSmall.getText() + "  (" + LaunchPad.urlText.getText() + ")");
        System.out.println("Tabs:        " + LaunchPad.tabtextview.getText());
        System.out.println("VPN switch:  " + (lp.vpnSwitch.isChecked() ? "on" : "off"));
        System.out.println("Local proxy: 127.0.0.1:" + ProxyUtils.LOCAL_PROXY_PORT);

        View screen = lp.getWindow().getDecorView();
        // The bitmap takes the decor view's size, which comes from the layout done during start.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // FileOutputStream does not create the target directory, so target/ must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot:  target/start-screen.png");
        host.stop();
    }
}
