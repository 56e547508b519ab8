package com.zalvitia.fgv.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Runs the native local proxy for as long as it is bound.
 */
public class ProxyService extends Service {
    private final IBinder mBinder = new LocalBinder();
    private Proxy mProxy;

    public class LocalBinder extends Binder {
        public ProxyService getService() {
            return ProxyService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // mProxy is null when startProxyService never ran.
        if (mProxy != null) {
            mProxy.stopProxy();
        }
        super.onDestroy();
    }

    /**
     * Launches the proxy thread, then waits off the main thread until it reports Ready (runs
     * onReady) or Error (runs onFailed). A proxy stopped meanwhile runs neither.
     */
    public void startProxyService(Runnable onReady, Runnable onFailed) {
        mProxy = Proxy.getInstance();
        mProxy.launchProxyThread();
        new Thread(() -> {
            // Polls every 100 ms with no time limit. Any status other than the three below keeps
            // it waiting.
            while (true) {
                Proxy.eServiceStatus status = mProxy.getStatus();
                if (status == Proxy.eServiceStatus.Ready) {
                    // The callbacks run on this polling thread, not on the main thread.
                    onReady.run();
                    return;
                } else if (status == Proxy.eServiceStatus.Error) {
                    onFailed.run();
                    return;
                } else if (status == Proxy.eServiceStatus.Stopped) {
                    return;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait without running either callback.
                    return;
                }
            }
        }).start();
    }

    /**
     * Needs startProxyService to have run first, since mProxy is null until then.
     */
    public String getLocalPort() {
        return mProxy.NativeGetLocalPort();
    }
}
