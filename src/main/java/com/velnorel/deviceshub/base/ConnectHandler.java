package com.velnorel.deviceshub.base;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lets one channel of a device ask for another to be reconnected, e.g. the command channel
 * stops and restarts the video around a resolution or camera change. All work runs off the
 * calling thread.
 */
public class ConnectHandler {
    private final VideoCommunicator videoCommunicator;
    private final CMDCommunicator cmdCommunicator;
    /**
     * One thread, so a disconnect asked for before a connect also runs before it.
     */
    private final ExecutorService videoExecutor = Executors.newSingleThreadExecutor(
            new NamedDaemonThreadFactory("ConnectHandler-video"));

    ConnectHandler(VideoCommunicator videoCommunicator, CMDCommunicator cmdCommunicator) {
        this.videoCommunicator = videoCommunicator;
        this.cmdCommunicator = cmdCommunicator;
    }

    /**
     * Disconnects the command channel and connects it again; the result goes to its
     * ConnectResultCallback. Asks made while one is still waiting to start are merged into it.
     */
    public void notifyReconnectCMD() {
        // The merging and the skip after disconnect() both happen in CMDCommunicator.reconnect().
        cmdCommunicator.reconnect();
    }

    public void notifyDisconnectVideo() {
        runOnVideoThread(false);
    }

    public void notifyConnectVideo() {
        runOnVideoThread(true);
    }

    /**
     * Calls are queued and never run on the caller's thread.
     */
    private void runOnVideoThread(final boolean connect) {
        videoExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (connect) {
                        videoCommunicator.connect();
                    } else {
                        videoCommunicator.disconnect();
                    }
                } catch (Exception e) {
                    // Caught so that a failing connect or disconnect is only logged. Otherwise it
                    // would reach the thread's uncaught-exception handler, which on Android ends
                    // the app.
                    e.printStackTrace();
                }
            }
        });
    }
}
