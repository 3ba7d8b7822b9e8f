package com.velnorel.mr100devices;

import com.velnorel.deviceshub.base.RxTxCommunicator;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;

/**
 * The MR100 rx/tx link over UDP: each frame is one datagram to getDevicesIP():getRxtxPort(), and
 * the drone's replies come back to the same (connected) socket. UDP has no connection to lose,
 * so the link only drops when the socket itself fails.
 */
public class MR100RxTxCommunicatorByUDP extends RxTxCommunicator {
    /**
     * A receive waits at most 500 ms; readTransport then returns 0 and is called again.
     */
    private static final int RECEIVE_TIMEOUT_MS = 500;
    private final MR100Devices mr100Devices;
    private volatile DatagramSocket socket;

    public MR100RxTxCommunicatorByUDP(MR100Devices mr100Devices) {
        this.mr100Devices = mr100Devices;
    }

    @Override
    protected void openTransport() throws IOException {
        DatagramSocket newSocket = new DatagramSocket();
        // Stored before the rest of the setup so closeTransport() can close it.
        socket = newSocket;
        newSocket.setSoTimeout(RECEIVE_TIMEOUT_MS);
        // A connected socket only receives datagrams from the drone's address and port, and sends
        // without naming an address.
        newSocket.connect(new InetSocketAddress(mr100Devices.getDevicesIP(), mr100Devices.getRxtxPort()));
    }

    @Override
    protected void closeTransport() {
        DatagramSocket oldSocket = socket;
        socket = null;
        if (oldSocket != null) {
            oldSocket.close();
        }
    }

    @Override
    protected void writeTransport(byte[] bytes) throws IOException {
        DatagramSocket current = socket;
        if (current == null) {
            throw new IOException("rx/tx socket closed");
        }
        try {
            // A packet with no address goes to the connected address.
            current.send(new DatagramPacket(bytes, bytes.length));
        } catch (PortUnreachableException e) {
            // nobody listening yet (an ICMP reply to an earlier datagram); the drone may come up
        }
    }

    @Override
    protected int readTransport(byte[] buffer) throws IOException {
        DatagramSocket current = socket;
        // A closed socket reads as the end of the link.
        if (current == null || current.isClosed()) {
            return -1;
        }
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            current.receive(packet);
        } catch (SocketTimeoutException e) {
            // 0 means no datagram this time, not the end of the link.
            return 0;
        } catch (PortUnreachableException e) {
            // An earlier datagram was refused; the link stays up with nothing read.
            return 0;
        }
        // One datagram per read; bytes past buffer.length are discarded.
        return packet.getLength();
    }
}
