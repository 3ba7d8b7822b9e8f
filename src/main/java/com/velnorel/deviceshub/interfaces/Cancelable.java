package com.velnorel.deviceshub.interfaces;

/**
 * A running operation that the caller may stop before it reports its result.
 */
public interface Cancelable {
    /**
     * Every CMDCommunicator command returns one, so its caller can stop it.
     */
    void cancel();
}
