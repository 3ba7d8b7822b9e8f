package com.velnorel.deviceshub.base;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * The device's rx/tx control link. This class owns the threads: the link thread opens the
 * transport, reads from it and reconnects after a drop; a writer thread sends frames; a timer
 * sends the heartbeat. Subclasses only supply the transport through the four hooks.
 * <p>
 * Reconnect counts: setShouldReconnectTimes(n) is how many more tries the first connect makes
 * after its first try fails; setAutoReconnect(true, n) is how many tries are made after each
 * drop of an open link. -1 means without end; the tries are RECONNECT_PAUSE_MS apart.
 */
public abstract class RxTxCommunicator {
    protected static final int RECONNECT_PAUSE_MS = 1000;
    /**
     * Each callback carries at most this many bytes, so a longer message may arrive split.
     */
    private static final int RECEIVE_BUFFER_SIZE = 4096;
    /**
     * Frames waiting for the writer beyond this are dropped: control frames are resent every
     * few tens of milliseconds, so stale ones are worth nothing.
     */
    private static final int MAX_PENDING_FRAMES = 64;

    public interface OnReceiveCallback {
        /**
         * Called on the link thread with an array sized exactly to the bytes read.
         */
        void onReceive(byte[] bytes);
    }

    private volatile OnReceiveCallback onReceiveCallback;
    private volatile boolean autoReconnect = false;
    private volatile int autoReconnectTimes = 0;
    private volatile int shouldReconnectTimes = 0;

    private final Object lock = new Object();
    /**
     * Bumped by every connect() and disconnect(); a link thread works only while its own
     * session is the current one.
     */
    private int session = 0;
    /**
     * The session whose transport is open or being opened, 0 for none.
     */
    private int transportSession = 0;
    /**
     * True from connect() until its link thread ends or disconnect() runs. While true, connect()
     * does nothing.
     */
    private boolean linkRunning = false;
    /**
     * Written under the lock. It is volatile for the lock-free reads in isConnected() and send().
     */
    private volatile boolean connected = false;
    private Disposable heartBeatTask;

    /**
     * One link thread at a time: a new session starts only after the old one has closed its
     * transport, so the hooks never see two transports at once.
     */
    private final ExecutorService linkExecutor = Executors.newSingleThreadExecutor(
            new NamedDaemonThreadFactory("RxTxCommunicator-link"));
    /**
     * One writer thread. DiscardPolicy silently drops the new frame once MAX_PENDING_FRAMES are
     * queued; the frames already queued are kept.
     */
    private final ExecutorService writeExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(MAX_PENDING_FRAMES),
            new NamedDaemonThreadFactory("RxTxCommunicator-write"), new ThreadPoolExecutor.DiscardPolicy());

    /**
     * Opens the transport. Blocking, called on the link thread; throws when it cannot be opened
     * (within the subclass's own timeout).
     */
    protected abstract void openTransport() throws IOException;

    /**
     * Closes the transport; must unblock a readTransport() in progress and do nothing when it is
     * already closed. Called from any thread.
     */
    protected abstract void closeTransport();

    /**
     * Writes one frame. Called on the writer thread only.
     */
    protected abstract void writeTransport(byte[] bytes) throws IOException;

    /**
     * Blocking read into buffer. Returns the count read, 0 when nothing came (e.g. a receive
     * timeout), or -1 when the transport was closed by the other side; throws on a broken link.
     */
    protected abstract int readTransport(byte[] buffer) throws IOException;

    /**
     * Returns at once; the link is opened on the link thread. Does nothing while a link thread
     * of the current session is running.
     */
    public void connect() {
        final int mySession;
        synchronized (lock) {
            if (linkRunning) {
                return;
            }
            linkRunning = true;
            // A fresh number, so an older link thread that is still closing is no longer current
            // and stops.
            mySession = ++session;
        }
        linkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runLink(mySession);
                } finally {
                    synchronized (lock) {
                        // A disconnect() and a new connect() may have come since. Then linkRunning
                        // belongs to the newer session and is left alone.
                        if (session == mySession) {
                            linkRunning = false;
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns at once; the transport is closed off the calling thread and the link is not
     * reconnected.
     */
    public void disconnect() {
        final int oldSession;
        synchronized (lock) {
            // The session whose transport is closed below, taken before the bump.
            oldSession = session;
            session++;
            // Lets connect() start a new session at once. The single link executor runs it only
            // after the old link thread has left.
            linkRunning = false;
            // wakes a link thread pausing between tries
            lock.notifyAll();
        }
        Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                // Does nothing if the link thread already closed that session's transport, or if a
                // newer session has opened its own.
                closeTransportOf(oldSession);
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Queues one frame for the writer thread; safe from any thread. Dropped when the link is not
     * open.
     */
    public void send(byte[] bytes) {
        // The state is checked again on the writer thread, since a frame queued before a drop is
        // still waiting there.
        if (bytes == null || !connected) {
            return;
        }
        // Copied so a caller reusing its array cannot change a frame that is still queued.
        final byte[] frame = bytes.clone();
        writeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final int writeSession;
                synchronized (lock) {
                    if (!connected) {
                        return;
                    }
                    // Remembered so a failed write closes only the transport it was written to,
                    // never one that a later session opened.
                    writeSession = transportSession;
                }
                try {
                    writeTransport(frame);
                } catch (IOException e) {
                    e.printStackTrace();
                    // a failed write means a broken link: closing it lets the link thread see
                    // the drop and reconnect
                    closeTransportOf(writeSession);
                }
            }
        });
    }

    public void setOnReceiveCallback(OnReceiveCallback onReceiveCallback) {
        this.onReceiveCallback = onReceiveCallback;
    }

    /**
     * @param times tries after each drop, -1 without end
     */
    public void setAutoReconnect(boolean autoReconnect, int times) {
        this.autoReconnect = autoReconnect;
        this.autoReconnectTimes = times;
    }

    /**
     * @param times more tries when the first connect fails, -1 without end
     */
    public void setShouldReconnectTimes(int times) {
        this.shouldReconnectTimes = times;
    }

    /**
     * Sends heartBeat every intervalMillis (the first one after one interval), replacing a
     * heartbeat already running. Beats fall while the link is not open.
     */
    public void startSendHeartBeatPackage(int intervalMillis, byte[] heartBeat) {
        // Stopped first, so even a call with bad arguments leaves no heartbeat running.
        stopSendHeartBeatPackage();
        if (intervalMillis <= 0 || heartBeat == null) {
            return;
        }
        final byte[] beat = heartBeat.clone();
        Disposable task = Observable.interval(intervalMillis, intervalMillis, TimeUnit.MILLISECONDS, Schedulers.io())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long tick) throws Exception {
                        send(beat);
                    }
                });
        synchronized (lock) {
            heartBeatTask = task;
        }
    }

    public void stopSendHeartBeatPackage() {
        Disposable task;
        synchronized (lock) {
            task = heartBeatTask;
            heartBeatTask = null;
        }
        if (task != null) {
            task.dispose();
        }
    }

    private boolean isCurrent(int mySession) {
        synchronized (lock) {
            return session == mySession;
        }
    }

    private void runLink(int mySession) {
        // n gives n + 1 tries in all; example: 2 gives 3 tries. -1 gives -1, which never reaches
        // 0.
        int triesLeft = shouldReconnectTimes < 0 ? -1 : shouldReconnectTimes + 1;
        while (isCurrent(mySession) && triesLeft != 0) {
            if (triesLeft > 0) {
                triesLeft--;
            }
            if (openLink(mySession)) {
                receiveUntilDrop(mySession);
                // Closed after a drop, so the next openTransport() starts from a closed transport.
                closeTransportOf(mySession);
                if (!isCurrent(mySession) || !autoReconnect) {
                    break;
                }
                // Each drop starts a fresh count, so a link that reopens and drops again gets the
                // full count again.
                triesLeft = autoReconnectTimes;
                if (triesLeft == 0) {
                    break;
                }
            }
            // Reached after a failed open and after a drop alike.
            pauseBeforeNextTry(mySession);
        }
        // Covers leaving the loop through disconnect() or after the tries run out. It does nothing
        // when the transport is already closed.
        closeTransportOf(mySession);
    }

    private boolean openLink(int mySession) {
        synchronized (lock) {
            if (session != mySession) {
                return false;
            }
            // Set before the blocking open, so a disconnect() during the open closes this
            // transport.
            transportSession = mySession;
        }
        try {
            openTransport();
        } catch (Exception e) {
            // Clears transportSession, so later writes and disconnects no longer target this
            // transport.
            closeTransportOf(mySession);
            return false;
        }
        synchronized (lock) {
            // a disconnect() during the blocking open
            if (session != mySession) {
                closeTransportOf(mySession);
                return false;
            }
            // Set together with the session check under the lock, so it is never set for a session
            // that disconnect() has already ended.
            connected = true;
        }
        return true;
    }

    private void receiveUntilDrop(int mySession) {
        byte[] buffer = new byte[RECEIVE_BUFFER_SIZE];
        while (isCurrent(mySession)) {
            int count;
            try {
                count = readTransport(buffer);
            } catch (Exception e) {
                // An exception counts as a drop, like -1.
                return;
            }
            if (count < 0) {
                return;
            }
            if (count == 0) {
                // A read that returned nothing. The loop goes on, re-checking the session.
                continue;
            }
            OnReceiveCallback callback = onReceiveCallback;
            // Checked again because the read may return after a disconnect(); bytes read then are
            // dropped.
            if (callback != null && isCurrent(mySession)) {
                try {
                    // A fresh copy each time, because the next read reuses the buffer.
                    callback.onReceive(Arrays.copyOf(buffer, count));
                } catch (Exception e) {
                    // A throwing callback is only logged and the link stays open.
                    e.printStackTrace();
                }
            }
        }
    }

    private void closeTransportOf(int ofSession) {
        synchronized (lock) {
            // 0 is no session. A session that no longer owns the transport must not close a newer
            // one.
            if (ofSession == 0 || transportSession != ofSession) {
                return;
            }
            connected = false;
            transportSession = 0;
            // Done under the lock, so openLink() cannot mark as connected a transport that is
            // being closed.
            closeTransport();
        }
    }

    private void pauseBeforeNextTry(int mySession) {
        synchronized (lock) {
            // A disconnect() before the wait skips the pause. One during the wait ends it through
            // notifyAll().
            if (session != mySession) {
                return;
            }
            try {
                lock.wait(RECONNECT_PAUSE_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
