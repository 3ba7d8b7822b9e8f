/*
 * Stand-in for the device maker's native RTSP client (live555 built for Android), which can't be
 * had. Only the interface binding that MR100Devices.bindInetAddress sets is kept here; the
 * MR100 video channel reads it to open its connection from that address.
 */
package com.velnorel.live555;

public class Live555RTSPClient {
    private static volatile String boundInterfaceAddr = null;

    private Live555RTSPClient() {
    }

    /**
     * Makes the video connections go out from this local address (e.g. the Wi-Fi interface's
     * while mobile data is on too).
     */
    public static void bindInterfaceAddr(String netIPAddress) {
        boundInterfaceAddr = netIPAddress;
    }

    public static void clearInterfaceAddr() {
        boundInterfaceAddr = null;
    }

    /**
     * The bound local address, or null.
     */
    public static String getBoundInterfaceAddr() {
        return boundInterfaceAddr;
    }
}
