package com.velnorel.deviceshub.interfaces;

/**
 * Result of a connect attempt: a result of 0 or more is a success, a negative one a failure.
 */
public interface ConnectResultCallback {
    void onConnectSuccess(int result, String message);

    /**
     * Takes the negative results; a result of 0 or more goes to onConnectSuccess.
     */
    void onConnectFail(int result, String message);
}
