package com.zalvitia.fgv.service;

/**
 * The native tunnel between the VPN interface and the local proxy.
 */
public class Tun2Socks {

    static {
        // Loaded on first use of the class. A missing library makes that first use fail with
        // UnsatisfiedLinkError.
        System.loadLibrary("tun2socks");
    }

    /**
     * Blocks until terminateTun2Socks is called.
     */
    public static native int runTun2Socks(int vpnInterfaceFileDescriptor, int vpnInterfaceMtu,
            String vpnIpAddress, String vpnNetMask, String socksServerAddress,
            String udpgwServerAddress, int udpgwTransparentDNS);

    public static native void terminateTun2Socks();
}
