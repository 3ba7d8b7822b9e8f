// Stand-in for the drone_rocker stick library (com.guanxukeji.drone_rocker), which can't be had:
// a small working replacement. The common part of HorizontalSlider and VerticalSlider: a trim
// slider the user drags, value -100..100 with 0 in the middle, kept where it is let go.
package com.guanxukeji.drone_rocker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

abstract class TrimSlider extends View {

    interface OnSliderChangedListener {
        void onSliderChanged(TrimSlider slider, int percentage);
    }

    private final boolean mVertical;
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mThumbRadius;
    private int mPercentage;
    private OnSliderChangedListener mOnSliderChangedListener;

    TrimSlider(Context context, AttributeSet attrs, boolean vertical) {
        super(context, attrs);
        mVertical = vertical;
        float density = context.getResources().getDisplayMetrics().density;
        mThumbRadius = 8 * density;
        mTrackPaint.setColor(0x88FFFFFF);
        mTrackPaint.setStrokeWidth(3 * density);
        mTrackPaint.setStrokeCap(Paint.Cap.ROUND);
        mThumbPaint.setColor(Color.WHITE);
    }

    void setOnSliderChangedListener(OnSliderChangedListener listener) {
        mOnSliderChangedListener = listener;
    }

    int getPercentage() {
        return mPercentage;
    }

    // -100 at the left / bottom end, 100 at the right / top end.
    private float start() {
        return mVertical ? getHeight() - mThumbRadius : mThumbRadius;
    }

    private float end() {
        return mVertical ? mThumbRadius : getWidth() - mThumbRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cross = (mVertical ? getWidth() : getHeight()) / 2f;
        float thumb = start() + (end() - start()) * (mPercentage + 100) / 200f;
        float middle = (start() + end()) / 2f;
        float tick = mThumbRadius / 2;
        if (mVertical) {
            canvas.drawLine(cross, start(), cross, end(), mTrackPaint);
            canvas.drawLine(cross - tick, middle, cross + tick, middle, mTrackPaint);
            canvas.drawCircle(cross, thumb, mThumbRadius, mThumbPaint);
        } else {
            canvas.drawLine(start(), cross, end(), cross, mTrackPaint);
            canvas.drawLine(middle, cross - tick, middle, cross + tick, mTrackPaint);
            canvas.drawCircle(thumb, cross, mThumbRadius, mThumbPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            float length = end() - start();
            if (length != 0) {
                float position = mVertical ? event.getY() : event.getX();
                float fraction = Math.max(0f, Math.min(1f, (position - start()) / length));
                int percentage = Math.round(fraction * 200 - 100);
                if (percentage != mPercentage) {
                    mPercentage = percentage;
                    invalidate();
                    if (mOnSliderChangedListener != null) {
                        mOnSliderChangedListener.onSliderChanged(this, percentage);
                    }
                }
            }
        }
        if (action == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
