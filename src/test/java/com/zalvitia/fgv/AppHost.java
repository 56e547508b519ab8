package com.zalvitia.fgv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.zalvitia.fgv.service.FgVpnService;
import com.zalvitia.fgv.service.ProxyService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Does the part of Android that Robolectric leaves out, and no more: creates the app's services and
 * hands their binders to the connections, follows started activities, answers activity results and
 * lets the main looper run.
 */
class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<ProxyService> proxy;
    ServiceController<FgVpnService> vpn;
    ServiceController<UpdateService> update;
    ActivityController<LaunchPad> launchPad;

    private <S extends Service> ServiceController<S> service(Class<S> cls) {
        // The binder from onBind is registered, so bindService for this class hands it to the
        // connection.
        ServiceController<S> controller = Robolectric.buildService(cls).create();
        Intent intent = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), controller.get().onBind(intent));
        return controller;
    }

    /** The launcher intent, followed through StartActivity to LaunchPad, which is created. */
    LaunchPad start() {
        // Mounted external storage, so the download folders can be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        proxy = service(ProxyService.class);
        vpn = service(FgVpnService.class);
        update = service(UpdateService.class);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Setting up StartActivity starts LaunchPad, and that started intent is then taken from
        // the queue to build the real LaunchPad.
        Robolectric.buildActivity(StartActivity.class, launcher).setup();
        launchPad = Robolectric.buildActivity(LaunchPad.class, started(LaunchPad.class)).setup();
        return launchPad.get();
    }

    /** Runs the main looper, and lets time pass, until the condition holds (10 s at most). */
    boolean until(BooleanSupplier condition) {
        // A 10 s wall-clock limit. Each round moves the main looper 100 ms ahead, then sleeps 20
        // ms so background threads get on too.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** The next activity started for the given class, passing over the others; null when none was. */
    Intent started(Class<?> cls) {
        // Intents are taken off the queue, so the ones passed over are gone for later calls.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        return null;
    }

    /** The next service started for the given class, passing over the others; null when none was. */
    Intent startedService(Class<?> cls) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        return null;
    }

    /** Where the first MediaStore downloads that the context inserts are written (MediaStore is the host's). */
    static void captureDownloads(Context context, OutputStream out) {
        // The same stream is registered for row ids 1 to 9 of the external downloads collection,
        // so any of the first nine inserted items is written into it.
        for (int id = 1; id < 10; id++) {
            shadowOf(context.getContentResolver()).registerOutputStream(MediaStore.Downloads
                    .getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY).buildUpon().appendPath("" + id).build(), out);
        }
    }

    /** Answers the last activity started for a result, as the user of that screen would. */
    static Intent answer(Activity activity, int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(request.intent, resultCode, data);
        return request.intent;
    }

    /** Hands a finished screen's result back to the one that started it, as Android does. */
    static void returnResult(Activity caller, ActivityController<? extends Activity> c) {
        Activity done = c.get();
        // A screen that did not finish has no result to give, so the test stops here.
        if (!done.isFinishing()) {
            throw new AssertionError(done + " did not finish");
        }
        // The intent stands for the request. Result code and data come from the finished screen.
        shadowOf(caller).receiveResult(new Intent(caller, done.getClass()), shadowOf(done).getResultCode(),
                shadowOf(done).getResultIntent());
        c.destroy();
        // Lets the caller handle the result before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the launcher to the browser screen, with the VPN consent given. */
    LaunchPad startToBrowser() {
        LaunchPad lp = start();
        // Waits for the VPN consent request that LaunchPad starts for a result.
        until(() -> shadowOf(lp).peekNextStartedActivityForResult() != null);
        ShadowVpnService.setPrepareResult(null); // Android keeps the consent once given
        answer(lp, Activity.RESULT_OK, null);
        // The first tab appears once the consent is answered.
        until(() -> LaunchPad.webviewmap.size() > 0);
        return lp;
    }

    /**
     * Closes the screen and what it bound, as Android does when the app goes away. The history and
     * bookmark writes that LocalStoreDB runs on threads of their own end first: Room deadlocks when
     * the screen closes the database while such a thread is opening it.
     */
    void stop() {
        until(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals(LocalStoreDB.class.getName()))));
        // A LaunchPad already destroyed is left alone, so stop can run twice.
        if (launchPad != null && !launchPad.get().isDestroyed()) {
            launchPad.pause().stop().destroy();
        }
        if (proxy != null) {
            vpn.get().m_bExit = true;
            vpn.unbind().destroy();
            update.unbind().destroy();
            proxy.unbind().destroy();
            // Clearing proxy makes a second stop skip the services.
            proxy = null;
        }
    }
}
