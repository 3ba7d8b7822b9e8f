package com.velnorel.mr100devices;

import com.velnorel.deviceshub.base.VideoCommunicator;
import com.velnorel.live555.Live555RTSPClient;

import org.apache.commons.net.io.Util;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The MR100 video channel: a TCP connection to the drone's RTSP port, from the address bound
 * with MR100Devices.bindInetAddress if any.
 */
public class MR100VideoCommunicator extends VideoCommunicator {
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private final MR100Devices mr100Devices;
    private final Object lock = new Object();
    private Socket socket;
    /**
     * Set while the drone switches camera: its stream stops for a while on purpose.
     */
    private volatile boolean pauseVideoForAWhile = false;

    public MR100VideoCommunicator(MR100Devices mr100Devices) {
        this.mr100Devices = mr100Devices;
    }

    /**
     * Blocking; replaces an open connection. Returns 0 when connected, -1 when not.
     */
    @Override
    public int connect() {
        Socket newSocket = new Socket();
        Socket oldSocket;
        // The new socket is published before the old one is closed, so a disconnect() during the
        // blocking connect finds and closes this one.
        synchronized (lock) {
            oldSocket = socket;
            socket = newSocket;
        }
        // Closed outside the lock, so a slow close never holds up disconnect() or another
        // connect().
        Util.closeQuietly(oldSocket);
        try {
            String localAddr = Live555RTSPClient.getBoundInterfaceAddr();
            if (localAddr != null) {
                // Port 0 lets the system pick the local port; only the local address is fixed.
                newSocket.bind(new InetSocketAddress(localAddr, 0));
            }
            newSocket.connect(new InetSocketAddress(mr100Devices.getDevicesIP(), mr100Devices.getRtspPort()),
                    CONNECT_TIMEOUT_MS);
        } catch (Exception e) {
            e.printStackTrace();
            synchronized (lock) {
                // The field is cleared only if it still holds this socket; a later connect() may
                // already have replaced it.
                if (socket == newSocket) {
                    socket = null;
                }
            }
            Util.closeQuietly(newSocket);
            return -1;
        }
        synchronized (lock) {
            // disconnect() ran while connecting
            if (socket != newSocket) {
                Util.closeQuietly(newSocket);
                return -1;
            }
        }
        return 0;
    }

    @Override
    public void disconnect() {
        Socket oldSocket;
        synchronized (lock) {
            oldSocket = socket;
            socket = null;
        }
        Util.closeQuietly(oldSocket);
    }

    public void setPauseVideoForAWhile(boolean pause) {
        this.pauseVideoForAWhile = pause;
    }
}
