// Stand-in for the drone_rocker stick library (com.guanxukeji.drone_rocker), which can't be had:
// a small working replacement. The receiver of the control panel's stick and trajectory values.
package com.guanxukeji.drone_rocker;

public abstract class ControlListener {

    // Read by other threads (the follow-mode controller checks them from the render thread).
    private volatile float mYawControlPercentage;
    private volatile float mPitchControlPercentage;

    /**
     * A stick or slider changed. Stick values are -100..100 (right and up positive); slider values
     * are -100..100 with 0 in the middle.
     */
    public abstract void onRockerAction(float yaw, float accelerator, int leftSliderPercentageX, int leftSliderPercentageY,
                                        float roll, float pitch, int rightSliderPercentageX, int rightSliderPercentageY,
                                        int leftBottomSliderPercentageX, int rightBottomSliderPercentageX);

    /**
     * One step of a drawn trajectory being replayed.
     *
     * @param radius    the length of this step in pixels
     * @param direction {dx, dy} of this step in screen coordinates (y grows downwards)
     */
    public abstract void onReplayTrackAction(float radius, float[] direction, int leftSliderPercentageX, int leftSliderPercentageY,
                                             int rightSliderPercentageX, int rightSliderPercentageY);

    /**
     * The replay ended or was stopped.
     */
    public abstract void onReplayTrackActionCancel();

    /**
     * The last yaw value (-100..100) the panel delivered; 0 while the stick is centred.
     */
    public float getYawControlPercentage() {
        return mYawControlPercentage;
    }

    /**
     * The last pitch value (-100..100) the panel delivered; 0 while the stick is centred.
     */
    public float getPitchControlPercentage() {
        return mPitchControlPercentage;
    }

    // The panel goes through this so the last yaw and pitch are kept before the subclass hears them.
    void dispatchRockerAction(float yaw, float accelerator, int leftSliderPercentageX, int leftSliderPercentageY,
                              float roll, float pitch, int rightSliderPercentageX, int rightSliderPercentageY,
                              int leftBottomSliderPercentageX, int rightBottomSliderPercentageX) {
        mYawControlPercentage = yaw;
        mPitchControlPercentage = pitch;
        onRockerAction(yaw, accelerator, leftSliderPercentageX, leftSliderPercentageY, roll, pitch,
                rightSliderPercentageX, rightSliderPercentageY, leftBottomSliderPercentageX, rightBottomSliderPercentageX);
    }
}
