// Stand-in for the drone_rocker stick library (com.guanxukeji.drone_rocker), which can't be had:
// a small working replacement. The control panel makes its parts in code: two halves side by side,
// the accelerator half (a stick for yaw x / throttle y, a horizontal slider, an accelerator image)
// and the direction half (a stick for roll x / pitch y, a horizontal and a vertical slider);
// accelerator left and direction right, swapped in right-hand mode. A trajectory sketchpad lies
// over both (hidden until shown). Every change is reported to the ControlListener.
package com.guanxukeji.drone_rocker;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ControlPanel extends FrameLayout {

    /**
     * Lets the app adjust the parts of each half once they are placed. The left-hand-mode pair is
     * called in the default layout, the right-hand-mode pair after setRightHandMode(true);
     * parent is the half the parts sit in.
     */
    public interface CustomLayoutAdapter {
        void onLeftHandModeAcceleratorHalfPartLayout(ViewGroup parent, DroneRocker droneRocker, HorizontalSlider horizontalSlider,
                                                     DroneTrajectorySketchpad droneTrajectorySketchpad, ImageView acceleratorView);

        void onLeftHandModeDirectionHalfPartLayout(ViewGroup parent, DroneRocker droneRocker, HorizontalSlider horizontalSlider,
                                                   VerticalSlider verticalSlider);

        void onRightHandModeAcceleratorHalfPartLayout(ViewGroup parent, DroneRocker droneRocker, HorizontalSlider horizontalSlider,
                                                      DroneTrajectorySketchpad droneTrajectorySketchpad, ImageView acceleratorView);

        void onRightHandModeDirectionHalfPartLayout(ViewGroup parent, DroneRocker droneRocker, HorizontalSlider horizontalSlider,
                                                    VerticalSlider verticalSlider);
    }

    // Tilt change (m/s^2 along a screen axis) that gives a full stick, and the dead zone around the
    // attitude held when the accelerometer control was switched on. 4.9 is about 30 degrees.
    private static final float FULL_TILT = 4.9f;
    private static final float TILT_DEAD_ZONE = 0.8f;

    private final FrameLayout mLeftHalf;
    private final FrameLayout mRightHalf;
    private final DroneRocker mAcceleratorRocker;
    private final HorizontalSlider mAcceleratorHorizontalSlider;
    private final ImageView mAcceleratorView;
    private final DroneRocker mDirectionRocker;
    private final HorizontalSlider mDirectionHorizontalSlider;
    private final VerticalSlider mDirectionVerticalSlider;
    private final DroneTrajectorySketchpad mDroneTrajectorySketchpad;
    private final int mSliderLength;
    private final int mSliderThickness;
    private final int mAcceleratorViewSize;

    private boolean mRightHandMode;
    private CustomLayoutAdapter mCustomLayoutAdapter;
    private ControlListener mControlListener;

    private float mYaw;
    private float mAccelerator;
    private float mRoll;
    private float mPitch;

    private boolean mAccelerometerOn;
    private boolean mSensorRegistered;
    private SensorEventListener mExtraSensorListener;
    private float[] mTiltReference;

    private final SensorEventListener mSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            onAccelerometer(event);
            if (mExtraSensorListener != null) {
                mExtraSensorListener.onSensorChanged(event);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            if (mExtraSensorListener != null) {
                mExtraSensorListener.onAccuracyChanged(sensor, accuracy);
            }
        }
    };

    public ControlPanel(Context context) {
        this(context, null);
    }

    public ControlPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mSliderLength = Math.round(140 * density);
        mSliderThickness = Math.round(28 * density);
        mAcceleratorViewSize = Math.round(48 * density);

        LinearLayout halves = new LinearLayout(context);
        halves.setOrientation(LinearLayout.HORIZONTAL);
        mLeftHalf = new FrameLayout(context);
        mRightHalf = new FrameLayout(context);
        halves.addView(mLeftHalf, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        halves.addView(mRightHalf, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        addView(halves, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mAcceleratorRocker = new DroneRocker(context);
        mAcceleratorHorizontalSlider = new HorizontalSlider(context);
        mAcceleratorView = new ImageView(context);
        mDirectionRocker = new DroneRocker(context);
        mDirectionHorizontalSlider = new HorizontalSlider(context);
        mDirectionVerticalSlider = new VerticalSlider(context);

        mDroneTrajectorySketchpad = new DroneTrajectorySketchpad(context);
        mDroneTrajectorySketchpad.setVisibility(View.GONE);
        addView(mDroneTrajectorySketchpad, new LayoutParams(Math.round(240 * density), Math.round(160 * density), Gravity.CENTER));

        DroneRocker.OnStickChangedListener stickListener = new DroneRocker.OnStickChangedListener() {
            @Override
            public void onStickChanged(DroneRocker rocker, float x, float y) {
                if (rocker == mAcceleratorRocker) {
                    mYaw = x;
                    mAccelerator = y;
                } else {
                    mRoll = x;
                    mPitch = y;
                }
                dispatchRockerAction();
            }
        };
        mAcceleratorRocker.setOnStickChangedListener(stickListener);
        mDirectionRocker.setOnStickChangedListener(stickListener);

        TrimSlider.OnSliderChangedListener sliderListener = new TrimSlider.OnSliderChangedListener() {
            @Override
            public void onSliderChanged(TrimSlider slider, int percentage) {
                dispatchRockerAction();
            }
        };
        mAcceleratorHorizontalSlider.setOnSliderChangedListener(sliderListener);
        mDirectionHorizontalSlider.setOnSliderChangedListener(sliderListener);
        mDirectionVerticalSlider.setOnSliderChangedListener(sliderListener);

        mDroneTrajectorySketchpad.setOnReplayListener(new DroneTrajectorySketchpad.OnReplayListener() {
            @Override
            public void onReplayStep(float radius, float[] direction) {
                if (mControlListener != null) {
                    mControlListener.onReplayTrackAction(radius, direction, leftSliderX(), leftSliderY(), rightSliderX(), rightSliderY());
                }
            }

            @Override
            public void onReplayEnd() {
                if (mControlListener != null) {
                    mControlListener.onReplayTrackActionCancel();
                }
            }
        });

        placeParts();
    }

    // Puts the accelerator part in one half and the direction part in the other.
    private void placeParts() {
        FrameLayout acceleratorHalf = mRightHandMode ? mRightHalf : mLeftHalf;
        FrameLayout directionHalf = mRightHandMode ? mLeftHalf : mRightHalf;
        View[] parts = {mAcceleratorRocker, mAcceleratorHorizontalSlider, mAcceleratorView,
                mDirectionRocker, mDirectionHorizontalSlider, mDirectionVerticalSlider};
        for (View part : parts) {
            if (part.getParent() != null) {
                ((ViewGroup) part.getParent()).removeView(part);
            }
        }
        acceleratorHalf.addView(mAcceleratorRocker, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        acceleratorHalf.addView(mAcceleratorHorizontalSlider, new LayoutParams(mSliderLength, mSliderThickness, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        acceleratorHalf.addView(mAcceleratorView, new LayoutParams(mAcceleratorViewSize, mAcceleratorViewSize, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        directionHalf.addView(mDirectionRocker, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        directionHalf.addView(mDirectionHorizontalSlider, new LayoutParams(mSliderLength, mSliderThickness, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        // The vertical slider sits at the screen edge of the direction half.
        directionHalf.addView(mDirectionVerticalSlider, new LayoutParams(mSliderThickness, mSliderLength,
                Gravity.CENTER_VERTICAL | (mRightHandMode ? Gravity.START : Gravity.END)));
    }

    private void applyCustomLayout() {
        if (mCustomLayoutAdapter == null) {
            return;
        }
        if (mRightHandMode) {
            mCustomLayoutAdapter.onRightHandModeAcceleratorHalfPartLayout(mRightHalf, mAcceleratorRocker, mAcceleratorHorizontalSlider,
                    mDroneTrajectorySketchpad, mAcceleratorView);
            mCustomLayoutAdapter.onRightHandModeDirectionHalfPartLayout(mLeftHalf, mDirectionRocker, mDirectionHorizontalSlider,
                    mDirectionVerticalSlider);
        } else {
            mCustomLayoutAdapter.onLeftHandModeAcceleratorHalfPartLayout(mLeftHalf, mAcceleratorRocker, mAcceleratorHorizontalSlider,
                    mDroneTrajectorySketchpad, mAcceleratorView);
            mCustomLayoutAdapter.onLeftHandModeDirectionHalfPartLayout(mRightHalf, mDirectionRocker, mDirectionHorizontalSlider,
                    mDirectionVerticalSlider);
        }
    }

    /**
     * Calls the adapter now with the parts of each half, and again whenever the hand mode changes.
     */
    public void setCustomLayout(CustomLayoutAdapter adapter) {
        mCustomLayoutAdapter = adapter;
        applyCustomLayout();
    }

    public void setControlListener(ControlListener controlListener) {
        mControlListener = controlListener;
    }

    /**
     * The roll / pitch stick (the one the accelerometer drives).
     */
    public DroneRocker getDirectionRocker() {
        return mDirectionRocker;
    }

    /**
     * The sketchpad, a direct child of this panel (its layout params are FrameLayout.LayoutParams).
     */
    public DroneTrajectorySketchpad getDroneTrajectorySketchpad() {
        return mDroneTrajectorySketchpad;
    }

    /**
     * true puts the direction stick on the left and the yaw / throttle stick on the right.
     */
    public void setRightHandMode(boolean rightHandMode) {
        if (mRightHandMode == rightHandMode) {
            return;
        }
        mRightHandMode = rightHandMode;
        placeParts();
        applyCustomLayout();
        dispatchRockerAction();
    }

    /**
     * true: a stick's round background moves to where the finger lands in its half; false: it
     * stays in the middle of its half and only touches near it move the stick.
     */
    public void setRocketMovable(boolean movable) {
        mAcceleratorRocker.setMovable(movable);
        mDirectionRocker.setMovable(movable);
    }

    public void setSliderVisibility(int visibility) {
        mAcceleratorHorizontalSlider.setVisibility(visibility);
        mDirectionHorizontalSlider.setVisibility(visibility);
        mDirectionVerticalSlider.setVisibility(visibility);
    }

    /**
     * Shows or hides the trajectory sketchpad; hiding it stops a running replay and wipes the
     * drawing. The second parameter is not used by this replacement (the app passes null).
     */
    public void showTrajectorySketchpad(boolean show, Object unused) {
        if (!show) {
            mDroneTrajectorySketchpad.clear();
        }
        mDroneTrajectorySketchpad.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * While on, the phone's tilt (relative to how it was held when switched on) gives roll and
     * pitch, the direction stick shows it and takes no touches. Without an accelerometer nothing
     * changes.
     *
     * @param extraListener optional; also receives the accelerometer events (may be null)
     */
    public void turnOnTheAccelerometerController(boolean on, SensorEventListener extraListener) {
        mExtraSensorListener = on ? extraListener : null;
        if (on == mAccelerometerOn) {
            return;
        }
        if (on) {
            if (getAccelerometer() == null) {
                return;
            }
            mAccelerometerOn = true;
            mTiltReference = null;
            mDirectionRocker.setTouchEnabled(false);
            if (isAttachedToWindow()) {
                registerSensor();
            }
        } else {
            mAccelerometerOn = false;
            unregisterSensor();
            mDirectionRocker.setTouchEnabled(true);
            mDirectionRocker.showStick(0f, 0f);
            mRoll = 0f;
            mPitch = 0f;
            dispatchRockerAction();
        }
    }

    private SensorManager getSensorManager() {
        return (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
    }

    private Sensor getAccelerometer() {
        SensorManager sensorManager = getSensorManager();
        return sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    private void registerSensor() {
        Sensor accelerometer = getAccelerometer();
        if (!mSensorRegistered && accelerometer != null) {
            mSensorRegistered = getSensorManager().registerListener(mSensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    private void unregisterSensor() {
        if (mSensorRegistered) {
            getSensorManager().unregisterListener(mSensorListener);
            mSensorRegistered = false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mAccelerometerOn) {
            mTiltReference = null;
            registerSensor();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        unregisterSensor();
        super.onDetachedFromWindow();
    }

    private void onAccelerometer(SensorEvent event) {
        if (!mAccelerometerOn || event.values == null || event.values.length < 2) {
            return;
        }
        // Sensor axes are the device's natural ones; turn them into screen axes (x right, y up).
        float ax = event.values[0];
        float ay = event.values[1];
        float screenX;
        float screenY;
        Display display = getDisplay();
        int rotation = display == null ? Surface.ROTATION_0 : display.getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                screenX = -ay;
                screenY = ax;
                break;
            case Surface.ROTATION_180:
                screenX = -ax;
                screenY = -ay;
                break;
            case Surface.ROTATION_270:
                screenX = ay;
                screenY = -ax;
                break;
            default:
                screenX = ax;
                screenY = ay;
                break;
        }
        if (mTiltReference == null) {
            mTiltReference = new float[]{screenX, screenY};
        }
        // Lowering the right edge makes screenX fall (roll right); lowering the top edge makes
        // screenY fall (pitch forward).
        float roll = tiltToPercentage(mTiltReference[0] - screenX);
        float pitch = tiltToPercentage(mTiltReference[1] - screenY);
        mDirectionRocker.showStick(roll, pitch);
        if (roll != mRoll || pitch != mPitch) {
            mRoll = roll;
            mPitch = pitch;
            dispatchRockerAction();
        }
    }

    private static float tiltToPercentage(float tilt) {
        float magnitude = Math.abs(tilt) - TILT_DEAD_ZONE;
        if (magnitude <= 0) {
            return 0f;
        }
        float percentage = Math.min(100f, magnitude / (FULL_TILT - TILT_DEAD_ZONE) * 100f);
        return Math.round(tilt < 0 ? -percentage : percentage);
    }

    // Slider values by screen side: X from the half's horizontal slider, Y from its vertical one
    // (0 for the accelerator half, which has none).
    private HorizontalSlider horizontalSliderOf(boolean left) {
        return left != mRightHandMode ? mAcceleratorHorizontalSlider : mDirectionHorizontalSlider;
    }

    private int sliderValue(TrimSlider slider) {
        return slider.getPercentage();
    }

    private int leftSliderX() {
        return sliderValue(horizontalSliderOf(true));
    }

    private int leftSliderY() {
        return mRightHandMode ? sliderValue(mDirectionVerticalSlider) : 0;
    }

    private int rightSliderX() {
        return sliderValue(horizontalSliderOf(false));
    }

    private int rightSliderY() {
        return mRightHandMode ? 0 : sliderValue(mDirectionVerticalSlider);
    }

    private void dispatchRockerAction() {
        if (mControlListener == null) {
            return;
        }
        // This replacement has one horizontal slider per half; it is reported both as the half's
        // slider X and as its bottom slider X.
        int leftX = leftSliderX();
        int rightX = rightSliderX();
        mControlListener.dispatchRockerAction(mYaw, mAccelerator, leftX, leftSliderY(), mRoll, mPitch,
                rightX, rightSliderY(), leftX, rightX);
    }
}
