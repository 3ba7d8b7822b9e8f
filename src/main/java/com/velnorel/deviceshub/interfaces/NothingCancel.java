package com.velnorel.deviceshub.interfaces;

/**
 * Returned for operations that cannot be stopped once started; cancel does nothing.
 */
public class NothingCancel implements Cancelable {

    /**
     * Holds no state, so one instance can serve every caller.
     */
    public NothingCancel() {
    }

    @Override
    public void cancel() {
    }
}
