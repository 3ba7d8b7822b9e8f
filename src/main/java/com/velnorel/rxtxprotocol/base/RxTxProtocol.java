package com.velnorel.rxtxprotocol.base;

import android.location.Location;

import com.velnorel.deviceshub.base.NamedDaemonThreadFactory;
import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.rxtxprotocol.base.gps_receiver.DroneMsgCallback;
import com.velnorel.rxtxprotocol.base.simple_receiver.SimpleDroneMsgCallback;

import android.util.Log;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Base of the drone protocols that run over an rx/tx link.
 * <p>
 * The UI thread writes the stick values and command flags; a timer thread calls
 * {@link #notifySend()}, which turns them into frames in {@link #sendQueue}, and then writes the
 * queued frames to the communicator.
 * <p>
 * One-shot flags (takeOff, landing, emergencyStop, calibration, compassCalibration, flyback,
 * normalFlyMode): 1 = pending, the subclass sends it once and sets 2 = done; 0 = idle.
 * Two-way flags (unlocked, headless): 1 = unlock / headless on, 2 = lock / headless off; the
 * subclass sends it once and sets 0.
 */
public abstract class RxTxProtocol {
    private static final String TAG = "RxTxProtocol";
    /**
     * Queue.add on a full ArrayBlockingQueue throws IllegalStateException, so producers check
     * couldAddSendBytes() before adding.
     */
    private static final int SEND_QUEUE_CAPACITY = 20;

    protected final RxTxCommunicator communicator;

    /** Frames waiting for the timer thread. Bounded: check {@link #couldAddSendBytes()} first. */
    protected Queue<byte[]> sendQueue = new ArrayBlockingQueue<>(SEND_QUEUE_CAPACITY);

    /** Stick values, -100..100. */
    protected volatile float roll;
    protected volatile float pitch;
    protected volatile float yaw;
    protected volatile float accelerator;
    protected volatile float cameraPositionValue;

    protected volatile int takeOff;
    protected volatile int landing;
    protected volatile int emergencyStop;
    protected volatile int calibration;
    protected volatile int compassCalibration;
    protected volatile int flyback;
    protected volatile int normalFlyMode;
    protected volatile int unlocked;
    protected volatile int headless;

    protected volatile boolean turnOver360;

    /** Consumed (sent once, then set to null) by the subclasses that support them. */
    protected volatile Location followMeLocation;
    protected volatile Location aroundPointLocation;
    protected volatile Location[] wayPointLocations;

    protected volatile DroneMsgCallback droneMsgCallback;
    protected volatile SimpleDroneMsgCallback simpleDroneMsgCallback;

    // A plain executor rather than an Rx interval: stopping must not interrupt a send in progress.
    private ScheduledExecutorService timingSendExecutor;
    private int timingSendInterval;

    public RxTxProtocol(RxTxCommunicator communicator) {
        this.communicator = communicator;
    }

    /**
     * Called every interval on the timer thread. Puts the frames to send now into
     * {@link #sendQueue}.
     */
    public abstract void notifySend();

    /**
     * Calls {@link #notifySend()} every intervalTime ms and sends the queued frames. Calling it
     * again with the same interval while running does nothing; another interval restarts it.
     */
    public synchronized void startAutomaticTimingSend(int intervalTime) {
        // The same interval keeps the running executor, so repeated calls never start a second
        // timer thread.
        if (timingSendExecutor != null) {
            if (timingSendInterval == intervalTime) {
                return;
            }
            timingSendExecutor.shutdown();
        }
        timingSendInterval = intervalTime;
        timingSendExecutor = Executors.newSingleThreadScheduledExecutor(new NamedDaemonThreadFactory("RxTxProtocol-send"));
        // An initial delay of 0 sends the first frame at once. A round that overruns the interval
        // delays the next one; rounds on this executor never overlap.
        timingSendExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    notifySend();
                    byte[] bytes;
                    // Drains every queued frame, including those notifySend just added, so nothing
                    // waits a full interval.
                    while ((bytes = sendQueue.poll()) != null) {
                        communicator.send(bytes);
                    }
                } catch (RuntimeException e) {
                    // an exception would cancel all later runs
                    Log.e(TAG, "timing send failed", e);
                }
            }
        }, 0, intervalTime, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopAutomaticTimingSend() {
        if (timingSendExecutor != null) {
            // lets a round in progress finish, runs no new one
            timingSendExecutor.shutdown();
            timingSendExecutor = null;
        }
    }

    protected boolean couldAddSendBytes() {
        // Only a check. Adding after it stays within capacity as long as only the timer thread
        // adds.
        return sendQueue.size() < SEND_QUEUE_CAPACITY;
    }

    public void setRoll(float roll) {
        this.roll = roll;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public void setAccelerator(float accelerator) {
        this.accelerator = accelerator;
    }

    public void setCameraPositionValue(float cameraPositionValue) {
        this.cameraPositionValue = cameraPositionValue;
    }

    public void setTakeOff(boolean b) {
        // false sets idle (0), which also withdraws a request the timer has not sent yet.
        takeOff = b ? 1 : 0;
    }

    public void setLanding(boolean b) {
        landing = b ? 1 : 0;
    }

    public void setEmergencyStop(boolean b) {
        emergencyStop = b ? 1 : 0;
    }

    public void setCalibration(boolean b) {
        calibration = b ? 1 : 0;
    }

    /** true = unlock (1), false = lock (2). */
    public void setUnlocked(boolean b) {
        // Lock is 2, not 0, because 0 means nothing to send.
        unlocked = b ? 1 : 2;
    }

    /** true = headless mode on (1), false = off (2). */
    public void setHeadless(boolean b) {
        headless = b ? 1 : 2;
    }

    public void setTurnOver360(boolean turnOver360) {
        this.turnOver360 = turnOver360;
    }

    /** Kept for protocols that report GPS telemetry; such protocols override this. */
    public void setDroneMsgCallback(DroneMsgCallback droneMsgCallback) {
        this.droneMsgCallback = droneMsgCallback;
    }

    /** null stops the messages. */
    public void setSimpleDroneMsgCallback(SimpleDroneMsgCallback simpleDroneMsgCallback) {
        this.simpleDroneMsgCallback = simpleDroneMsgCallback;
    }

    /**
     * Stores the XOR of bytes[start..end] (both inclusive) at bytes[checkSumIndex].
     */
    protected static void fillCheckSum(byte[] bytes, int start, int end, int checkSumIndex) {
        // XOR over the inclusive range, e.g. 0x01, 0x02, 0x03 gives 0x00. If end < start, the
        // stored value is 0.
        byte sum = 0;
        for (int i = start; i <= end; i++) {
            sum ^= bytes[i];
        }
        bytes[checkSumIndex] = sum;
    }

    /** Writes value as 4 little-endian bytes at bytes[offset..offset + 3]. */
    protected static void intToByteLittle(int value, byte[] bytes, int offset) {
        // The cast keeps the low 8 bits, so negative values give their two's-complement bytes.
        // Example: 0x12345678 is written as 78 56 34 12.
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >> 8);
        bytes[offset + 2] = (byte) (value >> 16);
        bytes[offset + 3] = (byte) (value >> 24);
    }

    /** Writes value as 2 little-endian bytes at bytes[offset..offset + 1]. */
    protected static void shortToByteLittle(short value, byte[] bytes, int offset) {
        // Example: 0x1234 is written as 34 12.
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >> 8);
    }
}
