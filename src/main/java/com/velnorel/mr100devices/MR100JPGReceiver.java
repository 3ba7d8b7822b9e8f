package com.velnorel.mr100devices;

import org.apache.commons.net.io.Util;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import io.reactivex.schedulers.Schedulers;

/**
 * Receives the photos the MR100 pushes over its photo socket (getReceiveJPGPort()). Each photo
 * is framed as a 4-byte big-endian length N followed by N JPEG bytes. It reaches the listener
 * as: one packet of state 2 with an empty buf, then data packets of at most 4096 bytes with
 * state 0, the last one with state 1; progress is the percentage received so far. A drop in the
 * middle of a photo gives one packet of state -1 (empty buf). The listener and callback run on
 * the receive thread.
 */
public class MR100JPGReceiver {
    private static final int STATE_MIDDLE = 0;
    private static final int STATE_LAST = 1;
    private static final int STATE_FIRST = 2;
    private static final int STATE_ABORT = -1;
    private static final int MAX_PACKET_SIZE = 4096;
    /**
     * A larger length means the stream is out of step, not a photo.
     */
    private static final int MAX_PHOTO_SIZE = 32 * 1024 * 1024;

    /**
     * Guards generation and socket. deliver takes lock while holding deliverLock, so code holding
     * lock must never wait for deliverLock.
     */
    private final Object lock = new Object();
    /**
     * Bumped by every connect() and disConnect(); a receive thread of an older generation makes
     * no more calls.
     */
    private int generation = 0;
    private Socket socket;
    /**
     * Volatile so a listener set from another thread is seen by the receive thread without a lock.
     */
    private volatile OnReceiveJPGListener receiveJPGListener;
    private final Object deliverLock = new Object();
    /**
     * The generation whose photo the listener is writing, 0 for none.
     */
    private int photoGeneration = 0;

    public MR100JPGReceiver() {
    }

    public void setReceiveJPGListener(OnReceiveJPGListener listener) {
        this.receiveJPGListener = listener;
    }

    /**
     * Closes any earlier connection and connects within timeOutSecond on a thread of its own.
     * callback.onConnect is always called once (0 connected, negative failed); a later drop
     * reaches callback.onDisconnect, but disConnect() does not.
     */
    public void connect(final MR100Devices mr100Devices, final int timeOutSecond, final ConnectStateCallback callback) {
        final int myGeneration;
        final Socket oldSocket;
        // Created and stored before connecting, so a disConnect() during the connect closes it and
        // ends the attempt.
        final Socket newSocket = new Socket();
        synchronized (lock) {
            // Makes the receive thread of any earlier connection stop delivering and reporting.
            myGeneration = ++generation;
            oldSocket = socket;
            socket = newSocket;
        }
        // One thread per connection, since receivePhotos blocks for the connection's whole life.
        Schedulers.newThread().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                // The old socket is closed on this thread, so connect() itself never blocks on it.
                Util.closeQuietly(oldSocket);
                try {
                    newSocket.connect(new InetSocketAddress(mr100Devices.getDevicesIP(), mr100Devices.getReceiveJPGPort()),
                            Math.max(1, timeOutSecond) * 1000);
                } catch (Exception e) {
                    Util.closeQuietly(newSocket);
                    if (callback != null) {
                        callback.onConnect(-1, "connect jpg socket fail: " + e.getMessage());
                    }
                    return;
                }
                // A disConnect() or newer connect() arrived during the connect; it is reported as
                // a failure.
                if (!isCurrent(myGeneration)) {
                    Util.closeQuietly(newSocket);
                    if (callback != null) {
                        callback.onConnect(-1, "jpg socket disconnected while connecting");
                    }
                    return;
                }
                if (callback != null) {
                    callback.onConnect(0, "jpg socket connected");
                }
                // Blocks until the socket drops or is closed.
                String reason = receivePhotos(newSocket, myGeneration);
                Util.closeQuietly(newSocket);
                // a photo cut short by disConnect() is dropped too
                deliverAbort(myGeneration, 0);
                // After disConnect() or a newer connect() the generation has moved on, so no
                // onDisconnect is sent.
                if (isCurrent(myGeneration) && callback != null) {
                    callback.onDisconnect(-1, reason);
                }
            }
        });
    }

    /**
     * Closes the connection; returns at once.
     */
    public void disConnect() {
        final Socket oldSocket;
        synchronized (lock) {
            generation++;
            oldSocket = socket;
            socket = null;
        }
        if (oldSocket != null) {
            // Closed on an io thread so the caller returns at once; the close ends the blocked
            // read of the receive thread.
            Schedulers.io().scheduleDirect(new Runnable() {
                @Override
                public void run() {
                    Util.closeQuietly(oldSocket);
                }
            });
        }
    }

    /**
     * Reads photos until the socket drops; returns why.
     */
    private String receivePhotos(Socket photoSocket, int myGeneration) {
        DataInputStream inputStream;
        try {
            inputStream = new DataInputStream(photoSocket.getInputStream());
        } catch (IOException e) {
            return "jpg socket error: " + e.getMessage();
        }
        byte[] chunk = new byte[MAX_PACKET_SIZE];
        // Checked only between photos; inside a photo, deliver() drops packets once the generation
        // changes.
        while (isCurrent(myGeneration)) {
            int photoSize;
            try {
                photoSize = inputStream.readInt();
            } catch (EOFException e) {
                return "jpg socket closed by device";
            } catch (IOException e) {
                return "jpg socket error: " + e.getMessage();
            }
            // An empty frame produces no packets at all.
            if (photoSize == 0) {
                continue;
            }
            // A length with the high bit set reads as negative.
            if (photoSize < 0 || photoSize > MAX_PHOTO_SIZE) {
                return "bad photo length " + photoSize;
            }
            // Sent before any data, so the listener can start a new file.
            deliver(myGeneration, new byte[0], 0, STATE_FIRST);
            int received = 0;
            while (received < photoSize) {
                int count;
                try {
                    // Reads no more than the photo's remaining bytes, so the next photo's length
                    // stays in the stream.
                    count = inputStream.read(chunk, 0, Math.min(chunk.length, photoSize - received));
                } catch (IOException e) {
                    count = -1;
                }
                // End of stream and a read error end the photo the same way.
                if (count < 0) {
                    // Long arithmetic: 30,000,000 * 100 would overflow an int; 30,000,000 of
                    // 32,000,000 bytes gives 93.
                    deliverAbort(myGeneration, (int) ((long) received * 100 / photoSize));
                    return "jpg socket dropped during a photo";
                }
                received += count;
                int percentage = (int) ((long) received * 100 / photoSize);
                // A copy of exactly count bytes, since chunk is reused for the next read.
                deliver(myGeneration, Arrays.copyOf(chunk, count), percentage,
                        received == photoSize ? STATE_LAST : STATE_MIDDLE);
            }
        }
        return "jpg socket disconnected";
    }

    private void deliver(int myGeneration, byte[] buf, int progress, int state) {
        synchronized (deliverLock) {
            if (!isCurrent(myGeneration)) {
                return;
            }
            // Set on every packet but the last, so only a photo still under way can be aborted.
            photoGeneration = state == STATE_LAST ? 0 : myGeneration;
            // Runs holding deliverLock, so an abort from an older thread waits until this call
            // returns.
            notifyListener(buf, progress, state);
        }
    }

    /**
     * Also after disConnect(), so the listener drops the partial file, unless a photo of a newer
     * connection has started meanwhile.
     */
    private void deliverAbort(int myGeneration, int progress) {
        synchronized (deliverLock) {
            // Only the generation that owns the partial photo may abort it.
            if (photoGeneration != myGeneration) {
                return;
            }
            photoGeneration = 0;
            notifyListener(new byte[0], progress, STATE_ABORT);
        }
    }

    /**
     * Called holding deliverLock.
     */
    private void notifyListener(byte[] buf, int progress, int state) {
        OnReceiveJPGListener listener = receiveJPGListener;
        if (listener != null) {
            try {
                listener.onReceive(buf, progress, state);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isCurrent(int myGeneration) {
        synchronized (lock) {
            return generation == myGeneration;
        }
    }

    public interface ConnectStateCallback {
        /**
         * code 0 or more: connected; negative: not connected.
         */
        void onConnect(int code, String msg);

        void onDisconnect(int code, String msg);
    }

    public interface OnReceiveJPGListener {
        /**
         * state 2 first (empty buf), 0 middle, 1 last, -1 aborted (empty buf); buf holds exactly
         * this packet's bytes and progress is the percentage of the photo received so far.
         */
        void onReceive(byte[] buf, int progress, int state);
    }
}
