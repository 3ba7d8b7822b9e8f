// Stand-in for the drone_rocker stick library (com.guanxukeji.drone_rocker), which can't be had:
// a small working replacement. One stick: the user drags the midpoint inside the round
// background, giving x and y in -100..100 (right and up positive); let go, it springs back to the
// centre. The view fills its half of the control panel; a movable rocker re-centres its background
// where the finger lands.
package com.guanxukeji.drone_rocker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.core.content.ContextCompat;

public class DroneRocker extends View {

    interface OnStickChangedListener {
        void onStickChanged(DroneRocker rocker, float x, float y);
    }

    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBackgroundStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMidpointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mMaxRadius;

    private Drawable mBackgroundDrawable;
    private Drawable mMidpointDrawable;
    private float mRadius;
    private float mBaseX;
    private float mBaseY;
    private float mStickX;
    private float mStickY;
    private boolean mMovable;
    private boolean mTouchEnabled = true;
    private int mActivePointerId = -1;
    private OnStickChangedListener mOnStickChangedListener;

    public DroneRocker(Context context) {
        this(context, null);
    }

    public DroneRocker(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mMaxRadius = 70 * density;
        mBackgroundPaint.setColor(0x553F51B5);
        mBackgroundStrokePaint.setColor(0xAAFFFFFF);
        mBackgroundStrokePaint.setStyle(Paint.Style.STROKE);
        mBackgroundStrokePaint.setStrokeWidth(2 * density);
        mMidpointPaint.setColor(0xDDFFFFFF);
    }

    /**
     * The drawable drawn as the round background; 0 goes back to the plain circle.
     */
    public void setRockerBackground(int resId) {
        mBackgroundDrawable = resId == 0 ? null : ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    /**
     * The drawable drawn as the stick's midpoint (the knob); 0 goes back to the plain circle.
     */
    public void setMidpoint(int resId) {
        mMidpointDrawable = resId == 0 ? null : ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    void setOnStickChangedListener(OnStickChangedListener listener) {
        mOnStickChangedListener = listener;
    }

    void setMovable(boolean movable) {
        mMovable = movable;
    }

    /**
     * While touch is off (the accelerometer drives this stick) touches pass through.
     */
    void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
        if (!enabled && mActivePointerId != -1) {
            release();
        }
    }

    /**
     * Shows a stick position set from outside (the accelerometer); reports nothing.
     */
    void showStick(float x, float y) {
        mStickX = clampPercentage(x);
        mStickY = clampPercentage(y);
        invalidate();
    }

    private static float clampPercentage(float v) {
        return Math.max(-100f, Math.min(100f, v));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mRadius = Math.min(mMaxRadius, Math.min(w, h) / 2f * 0.9f);
        if (mActivePointerId == -1) {
            centreBase();
        }
    }

    private void centreBase() {
        mBaseX = getWidth() / 2f;
        mBaseY = getHeight() / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRadius <= 0) {
            return;
        }
        if (mBackgroundDrawable != null) {
            mBackgroundDrawable.setBounds(Math.round(mBaseX - mRadius), Math.round(mBaseY - mRadius),
                    Math.round(mBaseX + mRadius), Math.round(mBaseY + mRadius));
            mBackgroundDrawable.draw(canvas);
        } else {
            canvas.drawCircle(mBaseX, mBaseY, mRadius, mBackgroundPaint);
            canvas.drawCircle(mBaseX, mBaseY, mRadius, mBackgroundStrokePaint);
        }
        float midpointRadius = mRadius * 0.35f;
        float x = mBaseX + mStickX / 100f * mRadius;
        float y = mBaseY - mStickY / 100f * mRadius;
        if (mMidpointDrawable != null) {
            mMidpointDrawable.setBounds(Math.round(x - midpointRadius), Math.round(y - midpointRadius),
                    Math.round(x + midpointRadius), Math.round(y + midpointRadius));
            mMidpointDrawable.draw(canvas);
        } else {
            canvas.drawCircle(x, y, midpointRadius, mMidpointPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || !mTouchEnabled || mRadius <= 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float x = event.getX();
                float y = event.getY();
                if (mMovable) {
                    // The background moves under the finger, kept fully inside the view.
                    mBaseX = Math.max(mRadius, Math.min(getWidth() - mRadius, x));
                    mBaseY = Math.max(mRadius, Math.min(getHeight() - mRadius, y));
                } else if (Math.hypot(x - mBaseX, y - mBaseY) > mRadius * 1.5f) {
                    return false;
                }
                mActivePointerId = event.getPointerId(0);
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                moveStick(x, y);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(mActivePointerId);
                if (index >= 0) {
                    moveStick(event.getX(index), event.getY(index));
                }
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerId(event.getActionIndex()) == mActivePointerId) {
                    release();
                }
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                release();
                return true;
            case MotionEvent.ACTION_CANCEL:
                release();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void moveStick(float touchX, float touchY) {
        float dx = touchX - mBaseX;
        float dy = touchY - mBaseY;
        float distance = (float) Math.hypot(dx, dy);
        if (distance > mRadius) {
            dx = dx / distance * mRadius;
            dy = dy / distance * mRadius;
        }
        setStick(dx / mRadius * 100f, -dy / mRadius * 100f);
    }

    private void release() {
        mActivePointerId = -1;
        centreBase();
        setStick(0f, 0f);
        invalidate();
    }

    private void setStick(float x, float y) {
        x = clampPercentage(x);
        y = clampPercentage(y);
        if (x == mStickX && y == mStickY) {
            return;
        }
        mStickX = x;
        mStickY = y;
        invalidate();
        if (mOnStickChangedListener != null) {
            mOnStickChangedListener.onStickChanged(this, x, y);
        }
    }
}
