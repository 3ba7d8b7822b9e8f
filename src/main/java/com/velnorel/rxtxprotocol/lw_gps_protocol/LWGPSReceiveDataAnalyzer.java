/*
 * Decodes a byte stream from a GPS drone link into status updates and camera commands. parseData
 * passes each byte to a packet splitter. The splitter's callback hands each complete packet to the
 * matchers in turn, and byte 3 of the packet decides which matcher claims it. Status packets are
 * unpacked little-endian into one shared DroneStatusModel, which is overwritten and passed to the
 * DroneMsgCallback every time. A listener that keeps a reference to it will therefore see later
 * updates.
 */
package com.velnorel.rxtxprotocol.lw_gps_protocol;

import com.velnorel.rxtxprotocol.base.gps_receiver.DroneMsgCallback;
import com.velnorel.rxtxprotocol.base.gps_receiver.DroneStatusModel;

public class LWGPSReceiveDataAnalyzer {

    /**
     * May stay null; each matcher checks it before calling, so packets are still consumed and the
     * model still updated without a listener.
     */
    private DroneMsgCallback droneMsgCallback;
    private final DroneStatusModel droneStatusModel = new DroneStatusModel();

    public void setDroneMsgCallback(DroneMsgCallback droneMsgCallback) {
        this.droneMsgCallback = droneMsgCallback;
    }

    /**
     * Only the first length bytes are read, so a reused buffer can be passed with its fill count;
     * length must not exceed data.length.
     */
    public void parseData(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            packetSplitter.onByte(data[i]);
        }
    }

    private final LWGPSPacketSplitter packetSplitter = new LWGPSPacketSplitter(new LWGPSPacketSplitter.Callback() {
        @Override
        public void onPackage(byte[] data) {
            // each packet matches at most one command type
            if (isDroneMsg(data)) return;
            if (isCameraCMDMsg(data)) return;
            if (isCalibrationResMsg(data)) return;
        }
    });

    /**
     * Indexed by the 1-based mode nibble minus one, so the order here must match the wire
     * encoding.
     */
    DroneStatusModel.FlyModeType[] FLY_MODE = {
            DroneStatusModel.FlyModeType.Hovering,
            DroneStatusModel.FlyModeType.TakeOff,
            DroneStatusModel.FlyModeType.Landing,
            DroneStatusModel.FlyModeType.FlyBack,
            DroneStatusModel.FlyModeType.RouteFlight,
            DroneStatusModel.FlyModeType.FollowMe,
            DroneStatusModel.FlyModeType.Surround,
            DroneStatusModel.FlyModeType.Stabilize,
    };

    /**
     * Indexed directly by the low nibble, so 0 maps to Locked; nibbles 10 to 15 have no entry.
     */
    DroneStatusModel.FlyStateType[] FLY_STATE = {
            DroneStatusModel.FlyStateType.Locked,
            DroneStatusModel.FlyStateType.UnlockedNotTakeOff,
            DroneStatusModel.FlyStateType.UnlockedAndTakeOff,
            DroneStatusModel.FlyStateType.OutOfControlAndFlyingBack,
            DroneStatusModel.FlyStateType.FlyingBackClass1,
            DroneStatusModel.FlyStateType.FlyingBackClass2,
            DroneStatusModel.FlyStateType.OneKeyFlyingBack,
            DroneStatusModel.FlyStateType.LandingBecauseLowPower,
            DroneStatusModel.FlyStateType.OneKeyLanding,
            DroneStatusModel.FlyStateType.OneKeyTakeOff,
    };

    private boolean isDroneMsg(byte[] data) {
        if (data[3] != 101) return false;
        if (data.length < 30) return false;

        // Signed tenths: bytes 0x2C,0x01 give 300, so 30.0; bytes 0xF6,0xFF give -10, so -1.0.
        droneStatusModel.rollAngle = (float) byte2Int16Little(data, 6) / 10.0f;
        droneStatusModel.pitchAngle = (float) byte2Int16Little(data, 8) / 10.0f;
        droneStatusModel.yawAngle = (float) byte2Int16Little(data, 10) / 10.0f;
        // high nibble: fly mode (1-based), low nibble: fly state
        int mode = ((data[12] & 0xf0) >> 4) - 1;
        // Example: byte 0x32 gives mode index 2, Landing, and state 2, UnlockedAndTakeOff; a high
        // nibble of 0 becomes -1 and maps to UnsupportedFun.
        if (mode < 0 || mode >= FLY_MODE.length) {
            droneStatusModel.flyMode = DroneStatusModel.FlyModeType.UnsupportedFun;
        } else {
            droneStatusModel.flyMode = FLY_MODE[mode];
        }
        mode = data[12] & 0xf;
        if (mode < 0 || mode >= FLY_STATE.length) {
            droneStatusModel.flyState = DroneStatusModel.FlyStateType.UnsupportedFun;
        } else {
            droneStatusModel.flyState = FLY_STATE[mode];
        }

        // Distance is read unsigned, unlike altitude below, so 0xFF,0xFF reads as 6553.5 rather
        // than -0.1.
        droneStatusModel.homeDistance = (float) byte2UInt16Little(data, 13) / 10.0f;
        droneStatusModel.speedH = (float) (data[15] & 0xff) / 10.0f;  //unsigned byte
        droneStatusModel.altitude = (float) byte2Int16Little(data, 16) / 10.0f;
        droneStatusModel.speedV = (float) (data[18] & 0xff) / 10.0f;  //unsigned byte
        droneStatusModel.satelliteNum = data[19] & 0xff; //unsigned byte
        // Byte 20 packs bit 0 as the GPS fix flag, bit 1 as headless, and bits 2 to 7 as an RSSI
        // from 0 to 63.
        droneStatusModel.gpsFine = (data[20] & 0b1) == 1;
        if (droneStatusModel.gpsFine) {
            droneStatusModel.gpsMode = 1;
        } else {
            droneStatusModel.gpsMode = 0;
        }
        droneStatusModel.headLess = (data[20] & 0b00000010) >> 1;
        droneStatusModel.remoteRssi = (data[20] & 0b11111100) >> 2;

        int droneLat = byte2IntLittle(data, 21);
        // Coordinates are signed degrees times 10^7: 225000000 becomes 22.5.
        droneStatusModel.droneLat = (float) droneLat / 10000000f;
        int droneLng = byte2IntLittle(data, 25);
        droneStatusModel.droneLng = (float) droneLng / 10000000f;
        droneStatusModel.batteryLevel = data[29] & 0xff; //unsigned byte

        // Called only after every field is written, so the listener never sees a half-updated
        // model.
        if (this.droneMsgCallback != null) {
            this.droneMsgCallback.droneStatusUpdate(droneStatusModel);
        }
        return true;
    }

    /**
     * 照片录像状态回调
     * <p>
     * TAKE_PHOTO = 0x1,
     * VIDEO_RECORD_START = 0x2,
     * VIDEO_RECORD_STOP = 0x4,
     */
    private boolean isCameraCMDMsg(byte[] data) {
        if (data[3] != -96) return false;
        if (data.length < 7) return false;
        if (this.droneMsgCallback != null) {
            // Only the values 1, 2 and 4 trigger a callback; any other value is still claimed and
            // silently ignored.
            switch (data[6] & 0xff) {
                case 1:
                    this.droneMsgCallback.didRecvTakePhotoCmd();
                    break;
                case 2:
                    this.droneMsgCallback.didRecvRecordStartCmd();
                    break;
                case 4:
                    this.droneMsgCallback.didRecvRecordStopCmd();
                    break;
            }
        }
        return true;
    }

    private boolean isCalibrationResMsg(byte[] data) {
        if (data[3] != 102) return false;
        if (data.length < 9) return false;
        return true;
    }

    /**
     * Big-endian counterpart of byte2IntLittle: bytes 01 02 03 04 give 0x01020304.
     */
    public static int byte2Int(byte[] data, int start) {
        return ((data[start] & 0xff) << 24) | ((data[start + 1] & 0xff) << 16) | ((data[start + 2] & 0xff) << 8) | (data[start + 3] & 0xff);
    }

    /**
     * Reads four bytes least significant first, so start+3 must be inside the array.
     */
    public static int byte2IntLittle(byte[] data, int start) {
        return ((data[start + 3] & 0xff) << 24) | ((data[start + 2] & 0xff) << 16) | ((data[start + 1] & 0xff) << 8) | (data[start] & 0xff);
    }

    /**
     * The cast to short keeps the sign, so 0xFF,0xFF yields -1, while byte2UInt16Little returns
     * 65535 for the same bytes.
     */
    public static short byte2Int16Little(byte[] data, int start) {
        return (short) (((data[start + 1] & 0xff) << 8) | (data[start] & 0xff));
    }

    public static int byte2UInt16Little(byte[] data, int start) {
        return ((data[start + 1] & 0xff) << 8) | (data[start] & 0xff);
    }

}
