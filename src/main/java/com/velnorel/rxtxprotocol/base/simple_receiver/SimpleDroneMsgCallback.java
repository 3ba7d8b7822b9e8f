package com.velnorel.rxtxprotocol.base.simple_receiver;

/**
 * Messages of drones without GPS: the drone's own camera buttons and its battery.
 * Called on the link's receive thread.
 */
public interface SimpleDroneMsgCallback {
    void didRecvTakePhotoCmd();

    void didRecvRecordStartCmd();

    void didRecvRecordStopCmd();

    /**
     * @param level   0..100
     * @param voltage volts
     */
    void onBatteryLevel(int level, float voltage);
}
