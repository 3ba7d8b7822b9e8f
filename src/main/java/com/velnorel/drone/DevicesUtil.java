/*
 * Holds one static drone handle that the whole app shares. open() replaces it using the params
 * kept in settings, close() releases it, and the getter hands it out; all three are synchronized
 * on the class, so an open and a close from different threads can't interleave. getLocalIpAddress
 * works on its own: it asks WifiManager for the phone's Wi-Fi address first, then falls back to
 * scanning the network interfaces.
 */
package com.velnorel.drone;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.velnorel.deviceshub.base.Devices;
import com.velnorel.mr100devices.MR100Devices;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * Keeps the one drone the app talks to.
 */
public class DevicesUtil {
    private static final String TAG = "DevicesUtil";

    /**
     * Null when nothing is open, after close(), or when the last open found no device for the
     * params.
     */
    private static Devices currentDevices;

    /**
     * Opens the drone with the device params kept in settings, closing the one opened before.
     * Returns null when the params name no known device.
     */
    public static synchronized Devices open(Context context) {
        // Closing first means a failed open leaves the field null rather than pointing at the old,
        // already closed handle.
        close();
        String params = Constants.getDevicesParams(context);
        currentDevices = MR100Devices.open(params);
        if (currentDevices == null) {
            Log.e(TAG, "no device for params " + params);
        }
        return currentDevices;
    }

    public static synchronized void close() {
        if (currentDevices != null) {
            currentDevices.close();
            currentDevices = null;
        }
    }

    public static synchronized Devices getCurrentConnectDevices() {
        return currentDevices;
    }

    /** The phone's Wi-Fi IPv4 address, "0.0.0.0" when unknown; never null. */
    @SuppressWarnings("deprecation")
    public static String getLocalIpAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
                int ip = wifiManager.getConnectionInfo().getIpAddress();
                if (ip != 0) {
                    // The int holds the address in little-endian byte order
                    return String.format(Locale.US, "%d.%d.%d.%d",
                            ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "WifiManager: " + e);
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only interfaces that are up, not loopback and named with a "wlan" prefix count;
                // the first IPv4 address of the first such interface is returned.
                if (!ni.isUp() || ni.isLoopback() || !ni.getName().startsWith("wlan")) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "NetworkInterface: " + e);
        }
        // Reached when both lookups fail or find nothing, so callers always get a parseable
        // string.
        return "0.0.0.0";
    }
}
