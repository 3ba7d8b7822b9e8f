// Stand-in for the maker's humanoid follower library (com.velnorel.humanoidfollower), which can't
// be had. Its tracker is a plain stand-in with no vision: the box the user drags on the
// HumanoidFollowerView is taken as the target and reported unchanged on every frame.
package com.velnorel.humanoidfollower;

import android.content.Context;
import android.graphics.Bitmap;

public class HumanoidFollowerHelper {

    /**
     * Rects are {left, top, right, bottom}, normalised 0..1 to the view.
     */
    public interface OnHumanRectChangedListener {
        void onChooseTarget(float[] rect);

        void onTrackTarget(float[] rect);

        /**
         * @param escape true when the user gave up the target (a new box, or leaving the mode)
         */
        void onLoseTarget(boolean escape);
    }

    private final HumanoidFollowerView mView;
    private final Object mLock = new Object();
    private volatile OnHumanRectChangedListener mOnHumanRectChangedListener;
    private float[] mTarget;
    private boolean mChooseReported;

    public HumanoidFollowerHelper(Context context, HumanoidFollowerView view) {
        mView = view;
        mView.setOnBoxListener(new HumanoidFollowerView.OnBoxListener() {
            @Override
            public void onBoxStarted() {
                dropTarget();
            }

            @Override
            public void onBoxChosen(float[] box) {
                synchronized (mLock) {
                    mTarget = box;
                    mChooseReported = false;
                }
            }
        });
        mView.setSelectable(true);
    }

    public void setOnHumanRectChangedListener(OnHumanRectChangedListener listener) {
        mOnHumanRectChangedListener = listener;
    }

    /**
     * One video frame (called from the render thread). The first frame after a box is chosen
     * reports onChooseTarget, and every frame with a target reports onTrackTarget with the box.
     * Frames also keep the view taking boxes, so it does again after exitCurrentMode once
     * frames come back.
     */
    public void process(Bitmap bitmap) {
        mView.setSelectable(true);
        float[] target;
        boolean reportChoose;
        synchronized (mLock) {
            if (mTarget == null) {
                return;
            }
            target = mTarget.clone();
            reportChoose = !mChooseReported;
            mChooseReported = true;
        }
        OnHumanRectChangedListener listener = mOnHumanRectChangedListener;
        if (listener == null) {
            return;
        }
        if (reportChoose) {
            listener.onChooseTarget(target.clone());
        }
        listener.onTrackTarget(target);
    }

    /**
     * Leaves follow mode: clears the target and the box, and the view stops taking touches.
     */
    public void exitCurrentMode() {
        mView.setSelectable(false);
        mView.clearBox();
        dropTarget();
    }

    private void dropTarget() {
        boolean hadTarget;
        synchronized (mLock) {
            hadTarget = mTarget != null;
            mTarget = null;
            mChooseReported = false;
        }
        OnHumanRectChangedListener listener = mOnHumanRectChangedListener;
        if (hadTarget && listener != null) {
            listener.onLoseTarget(true);
        }
    }
}
