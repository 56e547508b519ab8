/*
 * Runs a VPN tunnel that hands device traffic to a local proxy. On creation it binds ProxyService,
 * starts its proxy and posts READY or FAILED on a LiveData. Clients bind through LocalBinder and
 * call startVPN, which runs run() on its own thread. That thread builds a tunnel covering all IPv4
 * traffic except this app and blacklisted packages, then passes the tun descriptor to Tun2Socks,
 * which forwards to the proxy's local port. stopVPN ends Tun2Socks and joins the thread. tearDown
 * runs on destroy, or on unbind once m_bExit is set.
 */
package com.zalvitia.fgv.service;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

public class FgVpnService extends VpnService implements Runnable {
    private static final String TAG = "FgVpnService";
    public boolean m_bExit;
    private final MutableLiveData<String> mLiveStatus = new MutableLiveData<>();
    /**
     * Once the proxy service is bound, starts its proxy and reports READY or FAILED on
     * mLiveStatus.
     */
    private final ServiceConnection mProxyConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ProxyService.LocalBinder binder = (ProxyService.LocalBinder) service;
            mProxyService = binder.getService();
            onServiceAvailable();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    private final LocalBinder mBinder = new LocalBinder();
    private Thread mVpnThread;
    private ProxyService mProxyService;
    private List<String> mBlackList = new ArrayList<>();

    /**
     * Stops the tunnel while a VPN thread exists, then unbinds the proxy service, if one is bound,
     * whether or not the VPN ever ran.
     */
    private void tearDown() {
        if (mVpnThread != null) {
            stopVPN();
            mVpnThread = null;
        }
        if (mProxyService != null) {
            unbindService(mProxyConn);
            mProxyService = null;
        }
    }

    private void onServiceAvailable() {
        mProxyService.startProxyService(
                () -> {
                    mLiveStatus.postValue("READY");
                },
                () -> {
                    mLiveStatus.postValue("FAILED");
                });
    }

    public LiveData<String> getLiveStatus() {
        return mLiveStatus;
    }

    /**
     * Needs the proxy service bound first, otherwise mProxyService is still null.
     */
    public String getProxyPort() {
        return mProxyService.getLocalPort();
    }

    public Boolean isVPNEnabled() {
        if (mVpnThread != null)
            return mVpnThread.isAlive();
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, ProxyService.class), mProxyConn, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        tearDown();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    /**
     * Tears down only after m_bExit was set. Returning true asks the system to call onRebind when
     * clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (m_bExit)
            tearDown();
        return true;
    }

    public void restartVpn() {
        stopVPN();
        startVPN();
    }

    /**
     * synchronized on the service, so a second tunnel thread waits until the first run returns.
     */
    @Override
    public synchronized void run() {
        // The proxy's local port is read below, so the proxy service must already be bound when
        // this runs.
        try {
            Builder builder = new Builder();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Keeps this app, and so the proxy's own connections, out of the tunnel. An
                // unknown blacklisted package throws, and that ends as FAILED.
                builder.addDisallowedApplication(getPackageName());
                for (String packageName : mBlackList) {
                    builder.addDisallowedApplication(packageName);
                }
            }
            builder.setMtu(1300);
            builder.addAddress("10.10.0.1", 32);
            builder.addRoute("0.0.0.0", 0);
            builder.addDnsServer("8.8.8.8");
            ParcelFileDescriptor vpn = builder.setSession("FGV Session").establish();
            // null while the app holds no VPN consent, or after it was revoked
            if (vpn == null)
                throw new IllegalStateException("VPN not prepared");
            mLiveStatus.postValue("VPN_On");

            // Blocks until the tunnel is terminated
            Tun2Socks.runTun2Socks(
                    vpn.detachFd(),
                    1300,
                    "10.10.0.1",
                    "255.255.255.255",
                    "127.0.0.1:" + mProxyService.getLocalPort(),
                    "127.0.0.1:34567",
                    1);

            // detachFd handed the descriptor to native code, so this close no longer closes the
            // tunnel itself.
            vpn.close();
        } catch (Exception e) {
            // A failed setup or tunnel ends the VPN thread and is published as "FAILED"
            mLiveStatus.postValue("FAILED");
        }
    }

    public void setBlackList(List<String> blackList) {
        // Compares contents, so an equal list changes nothing. Otherwise the caller's list object
        // is kept, and a running tunnel is rebuilt so the new exclusions take effect.
        if (mBlackList.equals(blackList))
            return;
        mBlackList = blackList;
        if (isVPNEnabled())
            restartVpn();
    }

    public void startVPN() {
        // Allows at most one live tunnel thread; a call while one is alive does nothing.
        if (!isVPNEnabled()) {
            mVpnThread = new Thread(this, "ToyVpnThread");
            mVpnThread.start();
        }
    }

    public void stopVPN() {
        // Terminating Tun2Socks first lets the blocking native call return so join can finish.
        // mVpnThread stays set, but it is no longer alive.
        Tun2Socks.terminateTun2Socks();
        if (mVpnThread != null) {
            mVpnThread.interrupt();
            try {
                mVpnThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public class LocalBinder extends Binder {
        public FgVpnService getService() {
            return FgVpnService.this;
        }
    }
}
