/*
 * Points WebView traffic at a proxy chosen by Util.DEBUG: either the fixed debug host and port, or
 * LOCAL_PROXY_IP with the current LOCAL_PROXY_PORT. The Runnable form of setProxy applies an
 * androidx ProxyController override. The Context/WebView form sets the JVM http and https proxy
 * system properties. It then uses reflection to find registered receivers whose class name
 * contains ProxyChangeListener and calls their onReceive directly with a built proxy-change
 * intent. The reflective helpers catch their exceptions, so a missing hidden field or class turns
 * into a printed trace or a false result and never reaches the caller.
 */
package com.zalvitia.fgv;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.util.ArrayMap;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

public class ProxyUtils {

    public static final String LOCAL_PROXY_IP = "127.0.0.1";
    /**
     * Not final: Tun.openConnection reads it on every call, so a new value affects all later
     * connections and later setProxy calls.
     */
    public static int LOCAL_PROXY_PORT = 8080;
    public static final String DEBUG_PROXY_IP = "192.168.1.8";
    public static final int DEBUG_PROXY_PORT = 8580;
    private static final boolean USE_PROXY = true;
    /**
     * Evaluated once when the class loads, so it reflects the WebView support present at that
     * moment.
     */
    public static final boolean PROXY_OVERRIDE = WebViewFeature.isFeatureSupported("PROXY_OVERRIDE");

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void setKitKatWebViewProxy(WebView w, String host, int port) {
        // The application context is used both to reach the LoadedApk instance and as the context
        // passed to each listener's onReceive.
        Context appContext = w.getContext().getApplicationContext();
        // The properties are set before the reflection starts, so they stay in force for the whole
        // JVM even if the reflective part fails.
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", port + "");
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", port + "");
        try {
            Class applicationClass = Class.forName("android.app.Application");
            Field mLoadedApkField = applicationClass.getField("mLoadedApk");
            mLoadedApkField.setAccessible(true);
            Object mloadedApk = mLoadedApkField.get(appContext);
            Class loadedApkClass = Class.forName("android.app.LoadedApk");
            Field mReceiversField = loadedApkClass.getDeclaredField("mReceivers");
            mReceiversField.setAccessible(true);
            // The outer map's values are themselves maps whose keys are the registered receiver
            // objects, so the nested loops visit every receiver of every registering context.
            ArrayMap receivers = (ArrayMap) mReceiversField.get(mloadedApk);
            for (Object receiverMap : receivers.values()) {
                for (Object rec : ((ArrayMap) receiverMap).keySet()) {
                    Class clazz = rec.getClass();
                    // Matching is by substring, so any receiver class whose name contains this
                    // text is called, including nested classes.
                    if (clazz.getName().contains("ProxyChangeListener")) {
                        Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
                        Intent intent = new Intent(android.net.Proxy.PROXY_CHANGE_ACTION);
                        // The proxy value class differs by SDK level, so the name is chosen before
                        // the lookup below.
                        final String CLASS_NAME = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ? "android.net.ProxyProperties" : "android.net.ProxyInfo";
                        Class cls = Class.forName(CLASS_NAME);
                        Constructor constructor = cls.getConstructor(new Class[]{String.class, Integer.TYPE, String.class});
                        constructor.setAccessible(true);
                        Object proxyProperties = constructor.newInstance(host, port, null);
                        // The cast to Parcelable is needed to put the object as an extra; if it
                        // fails, the ClassCastException lands in the catch below.
                        intent.putExtra("proxy", (Parcelable) proxyProperties);
                        // The receiver is called directly on this thread; no broadcast is sent, so
                        // only the matched receivers see the change.
                        onReceiveMethod.invoke(rec, appContext, intent);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void setProxy(Runnable r) {
        // Builds a host:port string; in the non-debug case with port 8080 it ends in ":8080".
        String proxy =  Util.DEBUG ? DEBUG_PROXY_IP + ":" + DEBUG_PROXY_PORT : LOCAL_PROXY_IP + ":" + LOCAL_PROXY_PORT;
        // The "*" scheme filter makes the single rule apply to URLs of every scheme.
        ProxyConfig proxyConfig = new ProxyConfig.Builder().addProxyRule(proxy, "*").build();
        // Runnable::run as the executor runs r on whatever thread ProxyController reports
        // completion from, once the override has been applied.
        ProxyController.getInstance().setProxyOverride(proxyConfig, Runnable::run, r);
    }

    public static boolean setProxy(Context context, WebView w) {
        String host =  Util.DEBUG ? DEBUG_PROXY_IP : LOCAL_PROXY_IP;
        int port = Util.DEBUG ? DEBUG_PROXY_PORT : LOCAL_PROXY_PORT;
        boolean ret;
        // Only exactly KitKat takes the path whose result is reported; every other level uses the
        // helper below and always returns true.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            ret = setWebkitProxyKitKat(context.getApplicationContext(), host, port);
        } else {
            setKitKatWebViewProxy(w, host, port);
            ret = true;
        }
        return ret;
    }

    @SuppressWarnings({ "rawtypes" })
    private static boolean setWebkitProxyICS(Context context, String proxyHost, int proxyPort) {
        try {
            Class webviewClass = Class.forName("android.webkit.WebViewCore");
            Class proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
            Class[] setProxyParams = new Class[2];
            setProxyParams[0] = Integer.TYPE;
            setProxyParams[1] = Object.class;
            Method m = webviewClass.getDeclaredMethod("sendStaticMessage", setProxyParams);
            Constructor ctor = proxyPropertiesClass.getConstructor(new Class[] {String.class, Integer.TYPE, String.class});
            if ((m == null) || (ctor == null))
                return false;
            m.setAccessible(true);
            ctor.setAccessible(true);
            Object proxyProperties = ctor.newInstance(new Object[] {proxyHost, proxyPort, null});
            m.invoke(null, new Object[] {Integer.valueOf(193), proxyProperties});
            return true;
        } catch (Exception e) {
        } catch (Error e) {
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean setWebkitProxyKitKat(Context context, String proxyHost, int proxyPort) {
        System.setProperty("http.proxyHost", proxyHost);
        System.setProperty("http.proxyPort", proxyPort + "");
        System.setProperty("https.proxyHost", proxyHost);
        System.setProperty("https.proxyPort", proxyPort + "");
        try {
            Class applicationClass = Class.forName("android.app.Application");
            Field mLoadedApkField = applicationClass.getDeclaredField("mLoadedApk");
            mLoadedApkField.setAccessible(true);
            Object mloadedApk = mLoadedApkField.get(context);
            Class loadedApkClass = Class.forName("android.app.LoadedApk");
            Field mReceiversField = loadedApkClass.getDeclaredField("mReceivers");
            mReceiversField.setAccessible(true);
            ArrayMap receivers = (ArrayMap) mReceiversField.get(mloadedApk);
            for (Object receiverMap : receivers.values()) {
                for (Object rec : ((ArrayMap) receiverMap).keySet()) {
                    Class clazz = rec.getClass();
                    if (clazz.getName().contains("ProxyChangeListener")) {
                        Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
                        Intent intent = new Intent(android.net.Proxy.PROXY_CHANGE_ACTION);
                        Class cls = Class.forName("android.net.ProxyProperties");
                        Constructor constructor = cls.getConstructor(new Class[] { String.class, Integer.TYPE, String.class });
                        constructor.setAccessible(true);
                        Object proxyProperties = constructor.newInstance(proxyHost, proxyPort, null);
                        intent.putExtra("proxy", (Parcelable) proxyProperties);
                        onReceiveMethod.invoke(rec, context, intent);
                    }
                }
            }
            // Reached even when no receiver matched, so true means only that the reflective walk
            // did not throw.
            return true;
        } catch (Exception e) {
        }
        return false;
    }
}
