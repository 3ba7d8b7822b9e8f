// Stand-in for the Jay-Goo RangeSeekBar library (com.jaygoo.widget), which no registry serves:
// a small working replacement. One thumb, a value the user drags and setProgress sets, drawn
// with Paint (no resources). The range is 0..10 unless the layout gives android:max.
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public class RangeSeekBar extends View {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    // The app's only bar is the magnify bar (magnification 1 + value / 10), so 0..10 gives 1x..2x.
    private static final int DEFAULT_MAX = 10;

    private final boolean mVertical;
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mThumbRadius;
    private final float mDefaultLength;

    private float mMin = 0f;
    private float mMax = DEFAULT_MAX;
    private float mValue = 0f;
    private boolean mTracking;
    private OnRangeChangedListener mOnRangeChangedListener;

    public RangeSeekBar(Context context) {
        this(context, null, false);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, false);
    }

    RangeSeekBar(Context context, AttributeSet attrs, boolean vertical) {
        super(context, attrs);
        mVertical = vertical;
        float density = context.getResources().getDisplayMetrics().density;
        mThumbRadius = 10 * density;
        mDefaultLength = 160 * density;
        if (attrs != null) {
            // Unlike the Jay-Goo library, which takes its range from its own rsb_min and rsb_max
            // attributes (defaulting to 0 and 100), this replacement reads only android:max and
            // android:progress. So a layout that sets only rsb_max gets the 0..10 range here.
            int max = attrs.getAttributeIntValue(ANDROID_NS, "max", DEFAULT_MAX);
            if (max > mMin) {
                mMax = max;
            }
            mValue = clamp(attrs.getAttributeIntValue(ANDROID_NS, "progress", 0));
        }
        mTrackPaint.setColor(0x88FFFFFF);
        mTrackPaint.setStrokeWidth(4 * density);
        mTrackPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(Color.WHITE);
        mProgressPaint.setStrokeWidth(4 * density);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mThumbPaint.setColor(Color.WHITE);
        mThumbPaint.setStyle(Paint.Style.FILL);
        mThumbStrokePaint.setColor(0xFF888888);
        mThumbStrokePaint.setStyle(Paint.Style.STROKE);
        mThumbStrokePaint.setStrokeWidth(density);
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        mOnRangeChangedListener = listener;
    }

    /**
     * Sets the value (clamped to the range) and reports it with isFromUser false.
     */
    public void setProgress(float value) {
        mValue = clamp(value);
        invalidate();
        if (mOnRangeChangedListener != null) {
            mOnRangeChangedListener.onRangeChanged(this, mValue, mValue, false);
        }
    }

    private float clamp(float value) {
        return Math.max(mMin, Math.min(mMax, value));
    }

    // Track ends along the bar's axis, inset by the thumb radius. Vertical bars run bottom (min)
    // to top (max).
    private float trackStart() {
        return mVertical ? getHeight() - getPaddingBottom() - mThumbRadius : getPaddingLeft() + mThumbRadius;
    }

    private float trackEnd() {
        return mVertical ? getPaddingTop() + mThumbRadius : getWidth() - getPaddingRight() - mThumbRadius;
    }

    private float crossCentre() {
        return mVertical
                ? getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f
                : getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    private float valueToPosition(float value) {
        float fraction = (value - mMin) / (mMax - mMin);
        return trackStart() + (trackEnd() - trackStart()) * fraction;
    }

    private float positionToValue(float position) {
        float length = trackEnd() - trackStart();
        if (length == 0) {
            return mMin;
        }
        return clamp(mMin + (position - trackStart()) / length * (mMax - mMin));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int thickness = (int) Math.ceil(mThumbRadius * 2);
        int length = (int) mDefaultLength;
        int w = mVertical ? thickness + getPaddingLeft() + getPaddingRight() : length;
        int h = mVertical ? length : thickness + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cross = crossCentre();
        float start = trackStart();
        float end = trackEnd();
        float thumb = valueToPosition(mValue);
        if (mVertical) {
            canvas.drawLine(cross, start, cross, end, mTrackPaint);
            canvas.drawLine(cross, start, cross, thumb, mProgressPaint);
            canvas.drawCircle(cross, thumb, mThumbRadius, mThumbPaint);
            canvas.drawCircle(cross, thumb, mThumbRadius, mThumbStrokePaint);
        } else {
            canvas.drawLine(start, cross, end, cross, mTrackPaint);
            canvas.drawLine(start, cross, thumb, cross, mProgressPaint);
            canvas.drawCircle(thumb, cross, mThumbRadius, mThumbPaint);
            canvas.drawCircle(thumb, cross, mThumbRadius, mThumbStrokePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                mTracking = true;
                setPressed(true);
                if (mOnRangeChangedListener != null) {
                    mOnRangeChangedListener.onStartTrackingTouch(this, true);
                }
                trackTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mTracking) {
                    trackTouch(event);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTracking) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        trackTouch(event);
                        performClick();
                    }
                    mTracking = false;
                    setPressed(false);
                    if (mOnRangeChangedListener != null) {
                        mOnRangeChangedListener.onStopTrackingTouch(this, true);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void trackTouch(MotionEvent event) {
        float value = positionToValue(mVertical ? event.getY() : event.getX());
        if (value != mValue) {
            mValue = value;
            invalidate();
            if (mOnRangeChangedListener != null) {
                mOnRangeChangedListener.onRangeChanged(this, mValue, mValue, true);
            }
        }
    }
}
