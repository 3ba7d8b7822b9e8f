package com.velnorel.rxtxprotocol.base.gps_receiver;

/**
 * Telemetry and camera-button messages of GPS drones. Called on the link's receive thread.
 */
public interface DroneMsgCallback {
    /**
     * Runs on the receive thread; hand UI work to the main thread.
     */
    void droneStatusUpdate(DroneStatusModel droneStatusModel);

    void didRecvTakePhotoCmd();

    void didRecvRecordStartCmd();

    void didRecvRecordStopCmd();
}
