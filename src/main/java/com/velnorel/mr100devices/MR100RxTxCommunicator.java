/*
 * Implements RxTxCommunicator's transport hooks over one TCP socket to the drone's address and
 * rx/tx port. Open connects within three seconds with Nagle's delay turned off, each write is
 * flushed at once, and reads block on the socket stream. Close nulls the volatile field, so later
 * writes throw and later reads report end of stream.
 */
package com.velnorel.mr100devices;

import com.velnorel.deviceshub.base.RxTxCommunicator;

import org.apache.commons.net.io.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The MR100 rx/tx link over TCP to getDevicesIP():getRxtxPort().
 */
public class MR100RxTxCommunicator extends RxTxCommunicator {
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private final MR100Devices mr100Devices;
    private volatile Socket socket;

    public MR100RxTxCommunicator(MR100Devices mr100Devices) {
        this.mr100Devices = mr100Devices;
    }

    @Override
    protected void openTransport() throws IOException {
        Socket newSocket = new Socket();
        // kept before connecting, so closeTransport() can stop a connect in progress
        socket = newSocket;
        // Without Nagle's delay, small command frames go out at once instead of waiting to be
        // merged with the next write.
        newSocket.setTcpNoDelay(true);
        newSocket.connect(new InetSocketAddress(mr100Devices.getDevicesIP(), mr100Devices.getRxtxPort()),
                CONNECT_TIMEOUT_MS);
    }

    @Override
    protected void closeTransport() {
        Socket oldSocket = socket;
        socket = null;
        // Closing a socket that is blocked in connect or read makes that call throw, which ends
        // it.
        Util.closeQuietly(oldSocket);
    }

    @Override
    protected void writeTransport(byte[] bytes) throws IOException {
        Socket current = socket;
        if (current == null) {
            throw new IOException("rx/tx socket closed");
        }
        OutputStream outputStream = current.getOutputStream();
        outputStream.write(bytes);
        outputStream.flush();
    }

    @Override
    protected int readTransport(byte[] buffer) throws IOException {
        Socket current = socket;
        if (current == null) {
            // -1 matches the end-of-stream value of InputStream.read, so a closed link reads like
            // a stream that has ended.
            return -1;
        }
        return current.getInputStream().read(buffer);
    }
}
