/*
 * Wraps the native proxy library, which is loaded when the class initializes. getInstance creates
 * one shared instance and registers it with native code once. launchProxyThread runs NativeStart
 * on a static thread. stopProxy asks native code to stop and waits briefly. getStatus answers
 * Stopped from Java state, or else maps the native status string.
 */
package com.zalvitia.fgv.service;

public class Proxy {

    static {
        System.loadLibrary("proxy");
    }

    public static final String TAG = "MaryProject.Mary";
    static Thread m_thread;

    public static native String NativeGetCfIpCache();

    public static native void NativeSetCfIpCache(String s);

    private static Proxy m_instance = null;

    public enum eServiceStatus {
        Ready,
        Searching,
        Stopped,
        Error
    }

    public eServiceStatus m_status = eServiceStatus.Stopped;

    public static synchronized Proxy getInstance() {
        if (m_instance == null) {
            m_instance = new Proxy();
            Proxy.NativeSetContext(m_instance);
        }
        return m_instance;
    }

    public eServiceStatus getStatus() {
        // A Stopped state set in Java wins without asking native code. Otherwise "ready" and
        // "searching" map to their values, and any other string means Error.
        if (m_status == eServiceStatus.Stopped)
            return eServiceStatus.Stopped;
        String status = NativeGetProxyStatus();
        if (status.equals("ready")) {
            return eServiceStatus.Ready;
        } else if (status.equals("searching")) {
            return eServiceStatus.Searching;
        }
        return eServiceStatus.Error;
    }

    private static native void NativeSetContext(Proxy proxy);

    private native String NativeGetProxyStatus();

    private native void NativeStart();

    private native void NativeStop();

    public native String NativeGetLocalPort();

    public native void NativeSetClientInfo(String client_ip, String client_lang);

    public void launchProxyThread() {
        // m_thread is static, so a second launch while a thread is recorded does nothing.
        if (m_thread != null)
            return;
        m_status = eServiceStatus.Searching;
        m_thread = new Thread(() -> NativeStart());
        m_thread.start();
    }

    public void stopProxy() {
        if (m_thread != null) {
            if (m_thread.isAlive()) {
                try {
                    NativeStop();
                    m_thread.interrupt();
                    // Waits at most 2 s. The thread is cleared and the status set to Stopped
                    // either way, and exceptions here are ignored.
                    m_thread.join(2000);
                } catch (Exception e) {
                }
            }
            m_status = Proxy.eServiceStatus.Stopped;
            m_thread = null;
        }
    }
}
