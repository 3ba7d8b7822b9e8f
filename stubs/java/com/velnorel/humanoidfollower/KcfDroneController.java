// Stand-in for the maker's humanoid follower library (com.velnorel.humanoidfollower), which can't
// be had: a small working replacement of KcfDroneController's control logic. It turns the tracked
// box ({left, top, right, bottom}, normalised 0..1) into a yaw (rotation) and a pitch
// (forward / backward) speed.
package com.velnorel.humanoidfollower;

public class KcfDroneController {

    public interface OnControlDataCallBack {
        /**
         * @param dx yaw speed, positive turns right
         * @param dy pitch speed, positive flies forward
         */
        void onControlData(int dx, int dy);
    }

    private volatile double mReferenceRectSize = 0.3;
    private volatile double mRectSizeAllowableVariation = 0.05;
    private volatile double mCenterLineAllowableVariation = 0.1;
    private volatile int mForwardAndBackwardSpeed = 20;
    private volatile int mRotationAxisSpeed = 20;
    private volatile OnControlDataCallBack mOnControlDataCallBack;

    public KcfDroneController() {
    }

    /**
     * The box height (as a part of the frame height) wanted at the follow distance.
     */
    public void setReferenceRectSize(double size) {
        mReferenceRectSize = size;
    }

    /**
     * How far the box height may be from the reference size before the drone moves.
     */
    public void setRectSizeAllowableVariation(double variation) {
        mRectSizeAllowableVariation = variation;
    }

    /**
     * How far the box centre may be from the frame's vertical centre line before the drone turns.
     */
    public void setCenterLineAllowableVariation(double variation) {
        mCenterLineAllowableVariation = variation;
    }

    public void setForwardAndBackwardSpeed(int speed) {
        mForwardAndBackwardSpeed = speed;
    }

    public void setRotationAxisSpeed(int speed) {
        mRotationAxisSpeed = speed;
    }

    public void setOnControlDataCallBack(OnControlDataCallBack callBack) {
        mOnControlDataCallBack = callBack;
    }

    /**
     * Works out the speeds for the box and reports them; a null box (no target) reports (0, 0).
     */
    public void updateTargetRect(float[] rect) {
        int yaw = 0;
        int pitch = 0;
        if (rect != null && rect.length >= 4) {
            // Too small: the target is far, fly forward; too big: it is near, fly backward.
            double size = Math.abs(rect[3] - rect[1]);
            if (size < mReferenceRectSize - mRectSizeAllowableVariation) {
                pitch = mForwardAndBackwardSpeed;
            } else if (size > mReferenceRectSize + mRectSizeAllowableVariation) {
                pitch = -mForwardAndBackwardSpeed;
            }
            // Off to the left: turn left; off to the right: turn right.
            double centreX = (rect[0] + rect[2]) / 2.0;
            if (centreX < 0.5 - mCenterLineAllowableVariation) {
                yaw = -mRotationAxisSpeed;
            } else if (centreX > 0.5 + mCenterLineAllowableVariation) {
                yaw = mRotationAxisSpeed;
            }
        }
        OnControlDataCallBack callBack = mOnControlDataCallBack;
        if (callBack != null) {
            callBack.onControlData(yaw, pitch);
        }
    }
}
