package com.velnorel.deviceshub.base;

/**
 * The device's video channel. The video view connects it before playing.
 */
public abstract class VideoCommunicator {
    private volatile int videoDefaultQuality;
    /**
     * Volatile because it may be set on a different thread from the one that reads it.
     */
    protected volatile String macString;

    /**
     * Blocking: call it off the main thread. Returns 0 or more when the channel is open, a
     * negative code when it is not.
     */
    public abstract int connect();

    /**
     * ConnectHandler calls connect and disconnect on one thread in the order asked, so those calls
     * never overlap.
     */
    public abstract void disconnect();

    /**
     * The quality index the video starts with (for MR100: 1 = 1080p, 3 = 640x480, else 720p).
     */
    public void setVideoDefaultQuality(int videoQualityIndex) {
        this.videoDefaultQuality = videoQualityIndex;
    }

    /**
     * The device's MAC address, once the command channel has read it.
     */
    public void setMacString(String mac) {
        this.macString = mac;
    }
}
