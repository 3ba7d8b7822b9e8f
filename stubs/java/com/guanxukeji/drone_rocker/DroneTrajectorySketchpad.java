// Stand-in for the drone_rocker stick library (com.guanxukeji.drone_rocker), which can't be had:
// a small working replacement. The user draws a path with a finger; on finger up the path is cut
// into steps of equal length and replayed, one step per tick, as direction vectors {dx, dy}
// (screen coordinates, y down), then the replay ends. A new touch stops a running replay.
package com.guanxukeji.drone_rocker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

public class DroneTrajectorySketchpad extends View {

    interface OnReplayListener {
        void onReplayStep(float radius, float[] direction);

        void onReplayEnd();
    }

    private static final long REPLAY_INTERVAL_MS = 100;

    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final List<PointF> mDrawnPoints = new ArrayList<>();
    private final List<PointF> mReplayPoints = new ArrayList<>();
    private final float mStepLength;
    private final float mMarkerRadius;

    private boolean mCanDrawOutsideView = true;
    private int mReplayIndex = -1;
    private OnReplayListener mOnReplayListener;

    private final Runnable mReplayTick = new Runnable() {
        @Override
        public void run() {
            if (mReplayIndex < 0) {
                return;
            }
            if (mReplayIndex + 1 >= mReplayPoints.size()) {
                stopReplay(true);
                return;
            }
            PointF from = mReplayPoints.get(mReplayIndex);
            PointF to = mReplayPoints.get(mReplayIndex + 1);
            mReplayIndex++;
            invalidate();
            float dx = to.x - from.x;
            float dy = to.y - from.y;
            if (mOnReplayListener != null) {
                mOnReplayListener.onReplayStep((float) Math.hypot(dx, dy), new float[]{dx, dy});
            }
            postDelayed(this, REPLAY_INTERVAL_MS);
        }
    };

    public DroneTrajectorySketchpad(Context context) {
        this(context, null);
    }

    public DroneTrajectorySketchpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mStepLength = 20 * density;
        mMarkerRadius = 6 * density;
        mPathPaint.setColor(Color.WHITE);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeWidth(3 * density);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
        mMarkerPaint.setColor(0xFFFF9800);
    }

    /**
     * The paint the drawn path is stroked with (colour and width can be changed on it).
     */
    public Paint getPathPaint() {
        return mPathPaint;
    }

    /**
     * false keeps the drawn points inside the view's bounds.
     */
    public void setCanDrawOutsideView(boolean canDrawOutsideView) {
        mCanDrawOutsideView = canDrawOutsideView;
    }

    void setOnReplayListener(OnReplayListener listener) {
        mOnReplayListener = listener;
    }

    /**
     * Stops a running replay, reporting its end when asked to and one was running.
     */
    void stopReplay(boolean notify) {
        boolean wasReplaying = mReplayIndex >= 0;
        removeCallbacks(mReplayTick);
        mReplayIndex = -1;
        invalidate();
        if (wasReplaying && notify && mOnReplayListener != null) {
            mOnReplayListener.onReplayEnd();
        }
    }

    /**
     * Stops any replay (reporting its end) and wipes the drawing.
     */
    void clear() {
        stopReplay(true);
        mDrawnPoints.clear();
        mReplayPoints.clear();
        mPath.reset();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopReplay(true);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPathPaint);
        if (mReplayIndex >= 0 && mReplayIndex < mReplayPoints.size()) {
            PointF p = mReplayPoints.get(mReplayIndex);
            canvas.drawCircle(p.x, p.y, mMarkerRadius, mMarkerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        if (!mCanDrawOutsideView) {
            x = Math.max(0f, Math.min(getWidth(), x));
            y = Math.max(0f, Math.min(getHeight(), y));
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                clear();
                mDrawnPoints.add(new PointF(x, y));
                mPath.moveTo(x, y);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDrawnPoints.isEmpty()) {
                    mDrawnPoints.add(new PointF(x, y));
                    mPath.lineTo(x, y);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mDrawnPoints.isEmpty()) {
                    mDrawnPoints.add(new PointF(x, y));
                    mPath.lineTo(x, y);
                    performClick();
                    startReplay();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                clear();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    // Walks the drawn polyline and keeps a point every mStepLength pixels, then starts the ticks.
    private void startReplay() {
        mReplayPoints.clear();
        PointF first = mDrawnPoints.get(0);
        mReplayPoints.add(new PointF(first.x, first.y));
        float travelled = 0f;
        for (int i = 1; i < mDrawnPoints.size(); i++) {
            PointF a = mDrawnPoints.get(i - 1);
            PointF b = mDrawnPoints.get(i);
            float segment = (float) Math.hypot(b.x - a.x, b.y - a.y);
            float position = 0f;
            while (segment > 0 && travelled + (segment - position) >= mStepLength) {
                position += mStepLength - travelled;
                travelled = 0f;
                float t = position / segment;
                mReplayPoints.add(new PointF(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t));
            }
            travelled += segment - position;
        }
        PointF end = mDrawnPoints.get(mDrawnPoints.size() - 1);
        if (travelled >= mStepLength / 2) {
            mReplayPoints.add(new PointF(end.x, end.y));
        }
        if (mReplayPoints.size() < 2) {
            return;
        }
        mReplayIndex = 0;
        invalidate();
        post(mReplayTick);
    }
}
