package com.velnorel.rxtxprotocol.base.gps_receiver;

/**
 * Last known status of a GPS drone, filled by the protocol's receive analyzer.
 */
public class DroneStatusModel {

    public enum FlyModeType {
        Hovering,
        TakeOff,
        Landing,
        FlyBack,
        RouteFlight,
        FollowMe,
        Surround,
        Stabilize,
        UnsupportedFun
    }

    public enum FlyStateType {
        Locked,
        UnlockedNotTakeOff,
        UnlockedAndTakeOff,
        OutOfControlAndFlyingBack,
        FlyingBackClass1,
        FlyingBackClass2,
        OneKeyFlyingBack,
        LandingBecauseLowPower,
        OneKeyLanding,
        OneKeyTakeOff,
        UnsupportedFun
    }

    /** Degrees. */
    public float rollAngle;
    public float pitchAngle;
    public float yawAngle;

    /**
     * flyMode and flyState start as UnsupportedFun until a status fills them in.
     */
    public FlyModeType flyMode = FlyModeType.UnsupportedFun;
    public FlyStateType flyState = FlyStateType.UnsupportedFun;

    /** Metres from the home point. */
    public float homeDistance;
    /** Horizontal and vertical speed, m/s. */
    public float speedH;
    public float speedV;
    /** Metres. */
    public float altitude;

    public int satelliteNum;
    public boolean gpsFine;
    /** 1 when the GPS fix is good, 0 otherwise. */
    public int gpsMode;
    /** 1 when headless mode is on. */
    public int headLess;
    public int remoteRssi;

    /**
     * Float has about 7 significant digits. Near 120 degrees one step is about 7.6e-6 degrees,
     * under a metre.
     */
    public float droneLat;
    public float droneLng;
    /** 0..100. */
    public int batteryLevel;
}
