// Stand-in for the maker's humanoid follower library (com.velnorel.humanoidfollower), which can't
// be had: a small working replacement of its target view. While follow mode is on the user drags a
// box round the target; the box is kept normalised to the view, 0..1, as
// {left, top, right, bottom}. While follow mode is off touches pass through.
package com.velnorel.humanoidfollower;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public class HumanoidFollowerView extends View {

    interface OnBoxListener {
        void onBoxStarted();

        void onBoxChosen(float[] box);
    }

    private final Paint mDragPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mMinBoxSize;

    private volatile boolean mSelectable;
    private volatile float[] mBox;
    private boolean mDragging;
    private float mDownX;
    private float mDownY;
    private float mCurrentX;
    private float mCurrentY;
    private OnBoxListener mOnBoxListener;

    public HumanoidFollowerView(Context context) {
        this(context, null);
    }

    public HumanoidFollowerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mMinBoxSize = 24 * density;
        mDragPaint.setColor(Color.WHITE);
        mDragPaint.setStyle(Paint.Style.STROKE);
        mDragPaint.setStrokeWidth(2 * density);
        mBoxPaint.setColor(0xFF4CAF50);
        mBoxPaint.setStyle(Paint.Style.STROKE);
        mBoxPaint.setStrokeWidth(3 * density);
    }

    void setOnBoxListener(OnBoxListener listener) {
        mOnBoxListener = listener;
    }

    // May be called from any thread.
    void setSelectable(boolean selectable) {
        mSelectable = selectable;
    }

    // May be called from any thread.
    void clearBox() {
        mBox = null;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDragging) {
            canvas.drawRect(Math.min(mDownX, mCurrentX), Math.min(mDownY, mCurrentY),
                    Math.max(mDownX, mCurrentX), Math.max(mDownY, mCurrentY), mDragPaint);
            return;
        }
        float[] box = mBox;
        if (box != null) {
            canvas.drawRect(box[0] * getWidth(), box[1] * getHeight(), box[2] * getWidth(), box[3] * getHeight(), mBoxPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mSelectable || !isEnabled() || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        float x = Math.max(0f, Math.min(getWidth(), event.getX()));
        float y = Math.max(0f, Math.min(getHeight(), event.getY()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                mDragging = true;
                mDownX = x;
                mDownY = y;
                mCurrentX = x;
                mCurrentY = y;
                mBox = null;
                invalidate();
                if (mOnBoxListener != null) {
                    mOnBoxListener.onBoxStarted();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                mCurrentX = x;
                mCurrentY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                mCurrentX = x;
                mCurrentY = y;
                mDragging = false;
                performClick();
                // A tap or a tiny box chooses nothing.
                if (Math.abs(mCurrentX - mDownX) >= mMinBoxSize && Math.abs(mCurrentY - mDownY) >= mMinBoxSize) {
                    float[] box = new float[]{
                            Math.min(mDownX, mCurrentX) / getWidth(),
                            Math.min(mDownY, mCurrentY) / getHeight(),
                            Math.max(mDownX, mCurrentX) / getWidth(),
                            Math.max(mDownY, mCurrentY) / getHeight()};
                    mBox = box;
                    if (mOnBoxListener != null) {
                        mOnBoxListener.onBoxChosen(box.clone());
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
