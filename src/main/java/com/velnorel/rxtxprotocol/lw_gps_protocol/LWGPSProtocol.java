/*
 * Drives a flight controller over an RxTxCommunicator: incoming bytes go to an
 * LWGPSReceiveDataAnalyzer, and each notifySend call queues at most one frame on the inherited
 * sendQueue, or two for a waypoint mission. Every outgoing frame is 'F','H','<', a command byte, a
 * two-byte length, the payload and a final check byte. notifySend sends the display request once
 * more than 250 ms have passed; otherwise it sends the first pending request from the inherited
 * flags and locations, or else a stick frame. Frames are queued only when couldAddSendBytes allows
 * it.
 */
package com.velnorel.rxtxprotocol.lw_gps_protocol;

import android.location.Location;
import android.os.Bundle;

import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.rxtxprotocol.base.RxTxProtocol;
import com.velnorel.rxtxprotocol.base.gps_receiver.DroneMsgCallback;

public class LWGPSProtocol extends RxTxProtocol {
    /**
     * Fixed display request: command 'e' with a one-byte payload of 0x01. Its last byte equals 'e'
     * ^ 0x01 ^ 0x00 ^ 0x01, the XOR of bytes 3 to 6.
     */
    final byte[] AHRSDisplayBytes = {'F', 'H', '<', 'e', 0x01, 0x00, 0x01, 'e'};
    /**
     * Reused buffer for the 11-byte stick frame; each queued copy is a clone, so rewriting it on
     * the next call leaves queued frames unchanged.
     */
    final byte[] rockerBytes = new byte[11];
    /**
     * This is written but never read.
     */
    private volatile long lastRockerDataChangeTime;
    /**
     * Starts at 0, so the first notifySend call always queues the display request.
     */
    private volatile long lastSendDisplayCMDTime;
    private final LWGPSReceiveDataAnalyzer receiveDataAnalyzer = new LWGPSReceiveDataAnalyzer();

    public LWGPSProtocol(RxTxCommunicator communicator) {
        super(communicator);

        communicator.setOnReceiveCallback(new RxTxCommunicator.OnReceiveCallback() {
            @Override
            public void onReceive(byte[] bytes) {
                receiveDataAnalyzer.parseData(bytes, bytes.length);
            }
        });
    }

    @Override
    public void setDroneMsgCallback(DroneMsgCallback droneMsgCallback) {
        receiveDataAnalyzer.setDroneMsgCallback(droneMsgCallback);
    }

    @Override
    public void setRoll(float roll) {
        super.setRoll(roll);
        lastRockerDataChangeTime = System.currentTimeMillis();
    }

    @Override
    public void setPitch(float pitch) {
        super.setPitch(pitch);
        lastRockerDataChangeTime = System.currentTimeMillis();
    }

    @Override
    public void setYaw(float yaw) {
        super.setYaw(yaw);
        lastRockerDataChangeTime = System.currentTimeMillis();
    }

    @Override
    public void setAccelerator(float accelerator) {
        super.setAccelerator(accelerator);
        lastRockerDataChangeTime = System.currentTimeMillis();
    }

    @Override
    public void setCameraPositionValue(float cameraPositionValue) {
        super.setCameraPositionValue(cameraPositionValue);
        lastRockerDataChangeTime = System.currentTimeMillis();
    }

    @Override
    public void notifySend() {
        // request display data every 250ms, otherwise send pending commands or rocker data
        long t = System.currentTimeMillis();
        if (t - lastSendDisplayCMDTime > 250) {
            if(couldAddSendBytes()) {
                sendQueue.add(AHRSDisplayBytes.clone());
            }

            // Stamped even when the queue refused the frame, so a refused request is not retried
            // until the next 250 ms window.
            lastSendDisplayCMDTime = System.currentTimeMillis();

        } else {
            // The else-if order sets priority: only the first pending request is sent per call,
            // and the rest wait. Flags at 1 are pending and set to 2 once sent, while unlocked and
            // headless use 1 and 2 for two variants and return to 0.
            if (takeOff == 1) {
                sendOneKeyFun(0x68, 0x01);
                takeOff = 2;
            } else if (landing == 1) {
                sendOneKeyFun(0x68, 0x02);
                landing = 2;
            } else if (emergencyStop == 1) {
                sendOneKeyFun(0x68, 0x04);
                emergencyStop = 2;
            } else if (calibration == 1) {
                sendOneKeyFun(0x66, 0x01);
                calibration = 2;
            } else if (unlocked == 1) {
                sendOneKeyFun(0x67, 0x00);
                unlocked = 0;
            } else if (unlocked == 2) {
                sendOneKeyFun(0x67, 0x01);
                unlocked = 0;
            } else if (compassCalibration == 1) {
                sendOneKeyFun(0x66, 0x02);
                compassCalibration = 2;
            } else if (flyback == 1) {
                sendOneKeyFun(0x68, 0x08);
                flyback = 2;
            } else if (headless == 1) {
                sendOneKeyFun(0x68, 0x21);
                headless = 0;
            } else if (headless == 2) {
                sendOneKeyFun(0x68, 0x20);
                headless = 0;
            } else if (normalFlyMode == 1) {
                sendOneKeyFun(0x68, 0x04);
                normalFlyMode = 2;
            } else if(followMeLocation != null){
                sendFollowmeCmd(followMeLocation.getLatitude(), followMeLocation.getLongitude());
                followMeLocation = null;
            } else if(aroundPointLocation != null){
                Bundle b = aroundPointLocation.getExtras();
                if(b != null){
                    b.getInt("circleR");
                }

                // A zero speed is raised to 1, which the surround frame encodes as 10.
                if(aroundPointLocation.getSpeed() == 0){
                    aroundPointLocation.setSpeed(1);
                }

                sendSurroundCmd(aroundPointLocation.getLatitude(), aroundPointLocation.getLongitude(),
                        aroundPointLocation.getAltitude(), aroundPointLocation.getSpeed(), 5);
                aroundPointLocation = null;
            } else if(wayPointLocations != null) {
                sendWayPointCmd(wayPointLocations.clone());
                wayPointLocations = null;
            } else {//send rocker
                rockerBytes[0] = 'F';
                rockerBytes[1] = 'H';
                rockerBytes[2] = '<';
                rockerBytes[3] = 'j';
                rockerBytes[4] = 0x04;
                rockerBytes[5] = 0x00;

                // Maps stick values from -100..100 onto 0..255 around 128. For example, 50 becomes
                // 192. A value of 100 gives 256, which is held at 255.
                rockerBytes[6] = (byte) Math.min(255, pitch / 100 * 128 + 128);// 俯仰角
                rockerBytes[7] = (byte) Math.min(255, roll / 100 * 128 + 128);// 横滚角
                rockerBytes[8] = (byte) Math.min(255, accelerator / 100 * 128 + 128);// 上下
                rockerBytes[9] = (byte) Math.min(255, yaw / 100 * 128 + 128);// 航向角
                // Stick frame: a length of 4 in bytes 4 and 5, four axis bytes at 6 to 9, and the
                // check byte at 10 computed over indexes 3 to 9.
                fillCheckSum(rockerBytes, 3, 9, 10);

                if(couldAddSendBytes()) {
                    sendQueue.add(rockerBytes.clone());
                }
            }

        }
    }

    /**
     * Builds an 8-byte frame with a one-byte payload: command type at 3, length 1, val at 6 and
     * the check byte at 7; take-off, for example, is type 0x68 with val 0x01.
     */
    private void sendOneKeyFun(int type, int val) {
        byte[] bytes = {'F', 'H', '<', (byte) type, 0x01, 0x00, (byte) val, 0x00};
        fillCheckSum(bytes, 3, bytes.length - 2, bytes.length - 1);
        if(couldAddSendBytes()) {
            sendQueue.add(bytes);
        }
    }

    /**
     * Frame of 18 bytes with length 11: height, radius and speed × 10 as single bytes at 6 to 8,
     * then latitude from index 9 and longitude from 13, each scaled by 10^7, and the check byte at
     * 17.
     */
    private void sendSurroundCmd(double latitude, double longitude, double h, double speed, double r){
        byte[] surroundCmd = new byte[18];
        surroundCmd[0] = 'F';
        surroundCmd[1] = 'H';
        surroundCmd[2] = '<';
        surroundCmd[3] = 'n';
        surroundCmd[4] = 11;
        surroundCmd[5] = 0;
        surroundCmd[6] = (byte)h;
        surroundCmd[7] = (byte)r;
        surroundCmd[8] = (byte)(speed * 10);//speed
        intToByteLittle((int)(latitude * 10000000), surroundCmd, 9);// 纬度
        intToByteLittle((int)(longitude * 10000000), surroundCmd, 13);// 经度
        fillCheckSum(surroundCmd, 3, 16, 17);
        if(couldAddSendBytes()) {
            sendQueue.add(surroundCmd);
        }
    }

    /**
     * Frame of 15 bytes with length 8: latitude from index 6 and longitude from 10, both scaled by
     * 10^7, and the check byte at 14.
     */
    private void sendFollowmeCmd(double latitude, double longitude){
        byte[] followMeCmd = new byte[15];
        followMeCmd[0] = 'F';
        followMeCmd[1] = 'H';
        followMeCmd[2] = '<';
        followMeCmd[3] = 'm';
        followMeCmd[4] = 8;
        followMeCmd[5] = 0;
        intToByteLittle((int)(latitude * 10000000), followMeCmd, 6);// 纬度
        intToByteLittle((int)(longitude * 10000000), followMeCmd, 10);// 经度
        fillCheckSum(followMeCmd, 3, 13, 14);
        if(couldAddSendBytes()) {
            sendQueue.add(followMeCmd);
        }
    }

    private void sendWayPointCmd(Location[] locations){
        if(locations == null || locations.length == 0){
            return;
        }

        // Six header bytes, a count byte, ten bytes per point and a check byte: three points give
        // 6 + 30 + 2 = 38 bytes with a length field of 31.
        byte[] wayPointCmd = new byte[6 + 10 * locations.length + 2];
        wayPointCmd[0] = 'F';
        wayPointCmd[1] = 'H';
        wayPointCmd[2] = '<';
        wayPointCmd[3] = 'l';
        shortToByteLittle((short)(10 * locations.length + 1), wayPointCmd, 4);// length
        wayPointCmd[6] = (byte)locations.length;

        for(int i = 0; i < locations.length; ++i) {
            int longitude = (int) (locations[i].getLongitude() * 10000000);
            int latitude = (int) (locations[i].getLatitude() * 10000000);
            intToByteLittle(latitude, wayPointCmd, 7 + i*10);// 纬度
            intToByteLittle(longitude, wayPointCmd, 11 + i*10);// 经度
            // Each point takes ten bytes from 7 + 10i: latitude, longitude, altitude as one byte,
            // and the wait in seconds taken from getTime() in milliseconds.
            wayPointCmd[15 + i*10] = (byte)locations[i].getAltitude();//altitude
            wayPointCmd[16 + i*10] = (byte)(locations[i].getTime() / 1000); // wait time
        }

        fillCheckSum(wayPointCmd, 3, wayPointCmd.length - 2, wayPointCmd.length - 1);
        if(couldAddSendBytes()) {
            sendQueue.add(wayPointCmd);
        }
        //start way point
        sendOneKeyFun(0x68, 0x10);
    }
}
