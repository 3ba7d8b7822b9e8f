package com.velnorel.rxtxprotocol.optical_flow_protocol;

import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.rxtxprotocol.base.RxTxProtocol;
import com.velnorel.rxtxprotocol.base.simple_receiver.SimpleDroneMsgCallback;

/**
 * Protocol of the optical-flow drones (no GPS) on the rx/tx link.
 * <p>
 * App to drone: one 9-byte control frame per call to notifySend.
 * <pre>
 * [0] 0x66 start
 * [1] roll  [2] pitch  [3] accelerator (throttle)  [4] yaw
 *     each stick v (-100..100) as v / 100 * 128 + 128, clamped to 0..255 (0 -> 0x80, 100 -> 0xFF)
 * [5] command bits: 0x01 take off, 0x02 land, 0x04 emergency stop, 0x08 calibrate (gyro),
 *     0x10 360 degree flip (while setTurnOver360(true)), 0x20 headless mode on (kept while on),
 *     0x40 unlock, 0x80 lock
 * [6] 0x00 reserved
 * [7] XOR of bytes [1]..[6]
 * [8] 0x99 end
 * </pre>
 * Take off, land, emergency stop and calibrate are set in one frame only. Unlock and lock are
 * set in one frame only. Headless 1 / 2 turns the kept headless bit on / off.
 * <p>
 * Drone to app: 6-byte frames.
 * <pre>
 * [0] 0x58 start
 * [1] type: 0x01 take photo, 0x02 record start, 0x03 record stop, 0x04 battery
 * [2] battery level 0..100 (0 for the other types)
 * [3] voltage x10, e.g. 37 = 3.7 V (0 for the other types)
 * [4] XOR of bytes [1]..[3]
 * [5] 0x99 end
 * </pre>
 * Frames may arrive split or several in one read; a frame with a bad checksum or end byte is
 * dropped and the parser looks for the next start byte.
 */
public class OpticalFlowDroneProtocol extends RxTxProtocol {
    private static final byte SEND_FRAME_START = 0x66;
    private static final byte RECEIVE_FRAME_START = 0x58;
    private static final byte FRAME_END = (byte) 0x99;
    private static final int SEND_FRAME_LENGTH = 9;
    private static final int RECEIVE_FRAME_LENGTH = 6;

    private static final int CMD_TAKE_OFF = 0x01;
    private static final int CMD_LANDING = 0x02;
    private static final int CMD_EMERGENCY_STOP = 0x04;
    private static final int CMD_CALIBRATION = 0x08;
    private static final int CMD_TURN_OVER_360 = 0x10;
    private static final int CMD_HEADLESS = 0x20;
    private static final int CMD_UNLOCK = 0x40;
    private static final int CMD_LOCK = 0x80;

    private static final int MSG_TAKE_PHOTO = 0x01;
    private static final int MSG_RECORD_START = 0x02;
    private static final int MSG_RECORD_STOP = 0x03;
    private static final int MSG_BATTERY = 0x04;

    /** Headless mode as last requested; only the timer thread touches it. */
    private boolean headlessMode;

    private final byte[] receiveBuffer = new byte[RECEIVE_FRAME_LENGTH];
    private int receiveLength;

    public OpticalFlowDroneProtocol(RxTxCommunicator communicator) {
        super(communicator);

        communicator.setOnReceiveCallback(new RxTxCommunicator.OnReceiveCallback() {
            @Override
            public void onReceive(byte[] bytes) {
                parseData(bytes);
            }
        });
    }

    @Override
    public void notifySend() {
        // When the queue is full, the flags stay pending (1) and are picked up by a later round.
        if (!couldAddSendBytes()) {
            // nothing is consumed, the pending commands go out with the next frame
            return;
        }
        // Read each flag once so the frame and the reset below agree even if the UI thread
        // writes meanwhile.
        int takeOffNow = takeOff;
        int landingNow = landing;
        int emergencyStopNow = emergencyStop;
        int calibrationNow = calibration;
        int unlockedNow = unlocked;
        int headlessNow = headless;

        int command = 0;
        if (takeOffNow == 1) {
            command |= CMD_TAKE_OFF;
        }
        if (landingNow == 1) {
            command |= CMD_LANDING;
        }
        if (emergencyStopNow == 1) {
            command |= CMD_EMERGENCY_STOP;
        }
        if (calibrationNow == 1) {
            command |= CMD_CALIBRATION;
        }
        // Never reset here. The bit goes out in every frame until setTurnOver360(false).
        if (turnOver360) {
            command |= CMD_TURN_OVER_360;
        }
        if (headlessNow == 1) {
            headlessMode = true;
        } else if (headlessNow == 2) {
            headlessMode = false;
        }
        if (headlessMode) {
            command |= CMD_HEADLESS;
        }
        // unlocked holds one value at a time, so unlock and lock never share a frame.
        if (unlockedNow == 1) {
            command |= CMD_UNLOCK;
        } else if (unlockedNow == 2) {
            command |= CMD_LOCK;
        }

        byte[] frame = new byte[SEND_FRAME_LENGTH];
        frame[0] = SEND_FRAME_START;
        frame[1] = stickToByte(roll);
        frame[2] = stickToByte(pitch);
        frame[3] = stickToByte(accelerator);
        frame[4] = stickToByte(yaw);
        frame[5] = (byte) command;
        frame[6] = 0x00;
        fillCheckSum(frame, 1, 6, 7);
        frame[8] = FRAME_END;
        // Cannot overflow: capacity was checked above, and only this thread adds.
        sendQueue.add(frame);

        // Only flags that went into this frame are marked done.
        if (takeOffNow == 1) {
            takeOff = 2;
        }
        if (landingNow == 1) {
            landing = 2;
        }
        if (emergencyStopNow == 1) {
            emergencyStop = 2;
        }
        if (calibrationNow == 1) {
            calibration = 2;
        }
        // These are reset to 0, not 2, because 2 is itself the lock / headless-off request.
        if (unlockedNow != 0) {
            unlocked = 0;
        }
        if (headlessNow != 0) {
            headless = 0;
        }
    }

    /**
     * Maps -100..100 onto 0..255 around 128, as LWGPSProtocol does, but clamped: 100 gives 255
     * instead of wrapping to 0. NaN (a degenerate trajectory direction) counts as centred.
     */
    private static byte stickToByte(float v) {
        if (Float.isNaN(v)) {
            v = 0;
        }
        // Examples: 0 gives 128, 50 gives 192, -100 gives 0, and 100 gives 256, which is clamped
        // to 255. Infinity casts to Integer.MAX_VALUE and clamps to 255.
        int value = (int) (v / 100 * 128 + 128);
        if (value < 0) {
            value = 0;
        } else if (value > 255) {
            value = 255;
        }
        return (byte) value;
    }

    /**
     * Keeps receiveBuffer and receiveLength consistent if reads arrive on more than one thread.
     */
    private synchronized void parseData(byte[] data) {
        for (byte b : data) {
            // Bytes before a start byte are noise and are skipped.
            if (receiveLength == 0 && b != RECEIVE_FRAME_START) {
                continue;
            }
            receiveBuffer[receiveLength++] = b;
            if (receiveLength < RECEIVE_FRAME_LENGTH) {
                continue;
            }
            if (isValidFrame(receiveBuffer)) {
                receiveLength = 0;
                // The mask gives 0..255, e.g. level byte 0xC8 is 200, not -56; voltage byte 37
                // becomes 3.7 V. The length is reset first, so the next byte starts a new frame.
                dispatchFrame(receiveBuffer[1] & 0xff, receiveBuffer[2] & 0xff, receiveBuffer[3] & 0xff);
            } else {
                resync();
            }
        }
    }

    private static boolean isValidFrame(byte[] frame) {
        if (frame[0] != RECEIVE_FRAME_START || frame[5] != FRAME_END) {
            return false;
        }
        // The XOR is computed as int and cast back to byte to compare with the signed checksum
        // byte.
        return (byte) (frame[1] ^ frame[2] ^ frame[3]) == frame[4];
    }

    /**
     * Drops the bad frame's start byte and keeps whatever follows from the next start byte, which
     * may begin a good frame.
     */
    private void resync() {
        // Starting at 1 drops the bad frame's own start byte. Example: 58 01 58 a b c keeps 58 a b
        // c. With no other start byte, the buffer empties.
        int next = 1;
        while (next < receiveLength && receiveBuffer[next] != RECEIVE_FRAME_START) {
            next++;
        }
        System.arraycopy(receiveBuffer, next, receiveBuffer, 0, receiveLength - next);
        receiveLength -= next;
    }

    private void dispatchFrame(int type, int level, int voltage) {
        // The volatile field is read once, so a concurrent setSimpleDroneMsgCallback(null) cannot
        // null it between the check and the call.
        SimpleDroneMsgCallback callback = simpleDroneMsgCallback;
        if (callback == null) {
            return;
        }
        switch (type) {
            case MSG_TAKE_PHOTO:
                callback.didRecvTakePhotoCmd();
                break;
            case MSG_RECORD_START:
                callback.didRecvRecordStartCmd();
                break;
            case MSG_RECORD_STOP:
                callback.didRecvRecordStopCmd();
                break;
            case MSG_BATTERY:
                callback.onBatteryLevel(level, voltage / 10f);
                break;
            default:
                // unknown types are ignored
                break;
        }
    }
}
