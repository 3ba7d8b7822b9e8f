package com.velnorel.drone.activitys;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.guanxukeji.drone_rocker.ControlPanel;
import com.velnorel.drone.Constants;
import com.velnorel.drone.FlightHarness;
import com.velnorel.drone.R;
import com.velnorel.dronestandin.DroneStandIn;
import com.velnorel.dronestandin.DroneStandIn.ControlFrame;
import com.velnorel.ijkvideoview.widget.media.IjkVideoView;
import com.velnorel.mr100devices.model.ImageTransferCmd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Flight controls of ControlActivity, pressed as a user does, checked in the frames the drone decodes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class ControlActivityFlightTest {
    // stick v -> v / 100 * 128 + 128 (CONTRACTS.md): 0 -> 0x80, 50 -> 0xC0, 75 -> 0xE0, 100 -> 0xFF, -100 -> 0x00
    private static final int C = 0x80;

    /**
     * Started anew in setUp for each test and stopped in tearDown, so frame and command counts
     * begin at zero in every test.
     */
    private DroneStandIn drone;
    /**
     * Stays null until launch runs, which is why tearDown checks it: a test that fails before
     * launching still reaches stopDrone.
     */
    private ActivityController<ControlActivity> controller;

    @Before
    public void setUp() throws Exception {
        drone = FlightHarness.startDrone(FlightHarness.PARAMS);
    }

    @After
    public void tearDown() {
        try {
            if (controller != null) {
                controller.get().finish();
                controller.pause().stop().destroy();
            }
        } finally {
            FlightHarness.stopDrone(drone);
        }
    }

    @Test
    public void j4_sticksToggleShowsPanelAndStickMovesAreSentScaled() throws Exception {
        // false takes the direct FlightHarness.launchControl path, not the PlayActivity route.
        launch(false);
        View panel = view(R.id.rocker_control_panel);
        // The stick panel is laid out but stays invisible until the sticks toggle is tapped.
        assertEquals(View.INVISIBLE, panel.getVisibility());
        tap(view(R.id.control_bar_rocker));
        assertEquals(View.VISIBLE, panel.getVisibility());
        Point left = half(false);
        // Moving 500 px right of the left half's centre pushes past the stick radius, so yaw is at
        // full 100. The default speed of 50% scales it to 50, which maps to 0xC0 in the yaw slot
        // (the fourth argument of await).
        stick(left, 500, 0);
        await(C, C, C, 0xC0);               // yaw 100 at 50%
        // A MOVE without a new DOWN keeps the same finger down. A dy of -500 goes up the screen,
        // because screen y grows downwards.
        touch(MotionEvent.ACTION_MOVE, left, 0, -500);
        await(C, C, 0xFF, C);               // throttle 100, not scaled
        touch(MotionEvent.ACTION_MOVE, left, 0, 500);
        await(C, C, 0x00, C);               // throttle -100
        // The left finger is lifted before the right half is touched, because every event here is
        // a single-pointer event.
        lift(left);
        Point right = half(true);
        // Up on the right stick is pitch, so 100 at 50% gives 0xC0 in the second slot.
        stick(right, 0, -500);
        await(C, 0xC0, C, C);               // pitch 100 at 50%
        lift(right);
        // With both sticks released, all four axes fall back to the centre byte 0x80.
        await(C, C, C, C);
    }

    @Test
    public void j4_remoteLayoutSendsFramesOnlyWhileSticksAreOn() throws Exception {
        // The remote layout is reached through PlayActivity's remote button, so the intent it
        // starts with is the one a user would produce.
        launch(true);
        FlightHarness.run(700);
        // Heartbeats show the link is up while no control frames are sent, which separates a dead
        // link from sticks that are switched off.
        assertTrue("rx/tx link up", drone.getHeartbeatCount() > 0);
        assertEquals(0, drone.getControlFrames().size());
        tap(view(R.id.control_bar_rocker));
        await(C, C, C, C);
        // The second tap switches the sticks off. The 300 ms run lets frames already in flight
        // arrive, and the count must then stay fixed for the next 700 ms.
        tap(view(R.id.control_bar_rocker));
        FlightHarness.run(300);
        int sent = drone.getControlFrames().size();
        FlightHarness.run(700);
        assertEquals(sent, drone.getControlFrames().size());
    }

    @Test
    public void j5_speedButtonCycles75_100_50() throws Exception {
        launch(false);
        tap(view(R.id.control_bar_rocker));
        ImageButton speed = (ImageButton) view(R.id.control_bar_speed);
        // Expected roll bytes at full right for the three speeds in tap order. 75% gives 75, which
        // is 0xE0; 100% gives 0xFF; 50% gives 50, which is 0xC0.
        int[] rollFullRight = {0xE0, 0xFF, 0xC0};
        Point right = half(true);
        for (int i = 0; i < 3; i++) {
            tap(speed);
            // The speed icon's drawable level goes 1, 2, 0 over three taps, so it wraps back to
            // the starting level, which matches 50% in the scan of roll bytes.
            assertEquals((i + 1) % 3, speed.getDrawable().getLevel());
            stick(right, 500, 0);
            await(rollFullRight[i], C, C, C);
            // The negative side is checked only at 100%, where -100 must reach the lowest byte,
            // 0x00.
            if (i == 1) {
                touch(MotionEvent.ACTION_MOVE, right, -500, 0);
                await(0x00, C, C, C);       // roll -100 at 100%
            }
            lift(right);
            await(C, C, C, C);
        }
    }

    @Test
    public void j6_takeOffSlideSendsUnlockThenTakeOffOnce() throws Exception {
        launch(false);
        slideToConfirm(R.id.control_bar_takeoff);
        FlightHarness.run(2000);
        List<ControlFrame> frames = drone.getControlFrames();
        List<Integer> unlock = with(frames, ControlFrame.UNLOCK);
        List<Integer> takeOff = with(frames, ControlFrame.TAKE_OFF);
        // with counts frames and not presses, so a size of one means each bit appears in exactly
        // one frame.
        assertEquals(1, unlock.size());
        assertEquals(1, takeOff.size());
        // These are frame indexes, so the unlock frame must have been decoded before the take-off
        // frame.
        assertTrue(unlock.get(0) < takeOff.get(0));
    }

    @Test
    public void j7_landSlideSendsLandOnce() throws Exception {
        launch(false);
        slideToConfirm(R.id.control_bar_land);
        FlightHarness.run(700);
        assertEquals(1, with(drone.getControlFrames(), ControlFrame.LAND).size());
    }

    @Test
    public void j8_emergencyStopSendsStopOnce() throws Exception {
        launch(false);
        tap(view(R.id.control_bar_stop));
        FlightHarness.run(700);
        assertEquals(1, with(drone.getControlFrames(), ControlFrame.EMERGENCY_STOP).size());
    }

    @Test
    public void j9_calibrateAsksThenSendsCalibrateOnce() throws Exception {
        launch(false);
        // The calibrate button sits in the menu bar, so the menu is opened first.
        tap(view(R.id.control_bar_menu));
        tap(view(R.id.control_bar_calibrate));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Waiting before the confirm shows that opening the popup alone sends no calibrate bit.
        FlightHarness.run(300);
        assertEquals(0, with(drone.getControlFrames(), ControlFrame.CALIBRATE).size());
        tap(popup.getContentView().findViewById(R.id.confirm_calibration));
        assertFalse(popup.isShowing());
        FlightHarness.run(700);
        assertEquals(1, with(drone.getControlFrames(), ControlFrame.CALIBRATE).size());
    }

    @Test
    public void j10_headlessBitIsKeptWhileChecked() throws Exception {
        launch(false);
        tap(view(R.id.control_bar_menu));
        tap(view(R.id.control_bar_headless));
        FlightHarness.run(500);
        // on is the frame count after the headless toggle was switched on. Every frame decoded
        // after that index must carry the HEADLESS bit.
        int on = drone.getControlFrames().size();
        FlightHarness.run(500);
        List<ControlFrame> frames = drone.getControlFrames();
        assertEquals(frames.size() - on, with(frames.subList(on, frames.size()), ControlFrame.HEADLESS).size());
        tap(view(R.id.control_bar_headless));
        FlightHarness.run(500);
        // After the toggle is unchecked only the newest frame is checked, because frames sent
        // before the change can still carry the bit.
        assertFalse(last().has(ControlFrame.HEADLESS));
    }

    @Test
    public void j11_flipSendsFullRollWithFlipBitThenClears() throws Exception {
        launch(false);
        tap(view(R.id.control_bar_rocker));
        tap(view(R.id.control_bar_menu));
        CompoundButton flip = (CompoundButton) view(R.id.control_bar_360_roll);
        // Checking the flip toggle arms one flip. The stick move that follows triggers it.
        tap(flip);
        Point right = half(true);
        stick(right, 500, 0);
        // The frame that carries the flip bit has full roll, 0xFF, even though the speed is at its
        // default of 50%. The toggle then unchecks itself.
        assertTrue(await(0xFF, C, C, C).has(ControlFrame.FLIP_360));
        assertFalse(flip.isChecked());
        FlightHarness.run(1000);
        // The bit is held for at least three frames, and then both the bit and the roll go back to
        // normal.
        assertTrue(with(drone.getControlFrames(), ControlFrame.FLIP_360).size() >= 3);
        assertFalse(last().has(ControlFrame.FLIP_360));
        assertEquals(C, last().roll);               // cleared although the stick is still held
        // The finger is released at the end so no touch is left open on the panel.
        lift(right);
    }

    @Test
    public void j23_drawnTrackReplaysAsRollPitchThenCentres() throws Exception {
        launch(false);
        tap(view(R.id.control_bar_rocker));
        tap(view(R.id.control_bar_menu));
        tap(view(R.id.control_bar_track));
        // The trajectory sketchpad belongs to the ControlPanel and is shown by the track button in
        // the menu.
        View pad = ((ControlPanel) view(R.id.rocker_control_panel)).getDroneTrajectorySketchpad();
        assertEquals(View.VISIBLE, pad.getVisibility());
        // This short run lets the sketchpad finish showing before the stroke is drawn.
        FlightHarness.run(100);
        // a 45 degree stroke up and right: each step replays as length 75, 53 on both axes -> 0xC3
        Point start = new Point(pad, 0.2f, 0.9f);
        touch(MotionEvent.ACTION_DOWN, start, 0, 0);
        // Ten MOVE events of 10 px right and 10 px up each, which draws a straight diagonal from
        // the start point.
        for (int d = 10; d <= 100; d += 10) {
            touch(MotionEvent.ACTION_MOVE, start, d, -d);
        }
        touch(MotionEvent.ACTION_UP, start, 100, -100);
        // The sketchpad background stays visible while the track is being replayed.
        assertEquals(View.VISIBLE, view(R.id.drone_trajectory_sketchpad_bg).getVisibility());
        await(0xC3, 0xC3, C, C);
        await(C, C, C, C);
    }

    @Test
    public void j24_rightHandModeSwapsSticksAndTiltGivesRollPitch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Right-hand mode is stored before launch so the activity starts with the sticks swapped.
        Constants.setIsRightHandMode(app, true);
        ShadowSensorManager shadowSensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // The shadow sensor manager has no sensors of its own, so an accelerometer is registered
        // for the activity to listen to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accelerometer);
        launch(false);
        tap(view(R.id.control_bar_rocker));
        Point left = half(false);
        stick(left, 500, 0);
        await(0xC0, C, C, C);               // roll, not yaw
        lift(left);
        await(C, C, C, C);
        tap(view(R.id.control_bar_menu));
        tap(view(R.id.control_bar_sensor_control));
        // landscape screen (display rotation 90): screen right = device -y, screen up = device +x
        assertEquals(Surface.ROTATION_90, controller.get().getWindowManager().getDefaultDisplay().getRotation());
        // A level reading, with gravity along device z, is sent first and the tilted reading after
        // it.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.8f}).build());
        // right and top edges lowered past the full tilt: roll and pitch 100 at 50%
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{-7, 7, 5}).build());
        await(0xC0, 0xC0, C, C);
    }

    @Test
    public void j25_droneButtonsTakePhotoAndToggleRecording() throws Exception {
        launch(false);
        IjkVideoView video = (IjkVideoView) view(R.id.ijk_video_view);
        // Polls in 100 ms steps for up to 5000 ms until the video stream plays. A photo request
        // depends on it.
        for (int t = 0; t < 5000 && !video.isPlaying(); t += 100) {
            FlightHarness.run(100);
        }
        assertTrue("video plays", video.isPlaying());
        CompoundButton record = (CompoundButton) view(R.id.control_bar_record_video);
        CompoundButton mvRecord = (CompoundButton) view(R.id.control_bar_mv_record_video);
        drone.sendDroneButton(DroneStandIn.TYPE_TAKE_PHOTO);
        waitCommand(ImageTransferCmd.CMD_REQ_VID_ENC_CAPTURE);
        ProgressBar progress = (ProgressBar) view(R.id.receive_img_progress);
        // The progress bar is visible while the photo is received. The loop waits up to 3000 ms
        // for it to hide.
        for (int t = 0; t < 3000 && progress.getVisibility() == View.VISIBLE; t += 50) {
            FlightHarness.run(50);
        }
        assertEquals("photo received in full", 100, progress.getProgress());
        assertEquals(View.INVISIBLE, progress.getVisibility());
        drone.sendDroneButton(DroneStandIn.TYPE_RECORD_START);
        waitCommand(ImageTransferCmd.CMD_REQ_VID_ENC_START);
        assertTrue(record.isChecked() && mvRecord.isChecked());
        drone.sendDroneButton(DroneStandIn.TYPE_RECORD_STOP);
        waitCommand(ImageTransferCmd.CMD_REQ_VID_ENC_STOP);
        assertFalse(record.isChecked() || mvRecord.isChecked());
        // Exactly one capture request, so the button press did not also start a second capture.
        assertEquals(1, drone.getCommandCount(ImageTransferCmd.CMD_REQ_VID_ENC_CAPTURE));
    }

    /** Starts ControlActivity, the remote-control layout as the launcher's Remote control button does. */
    private void launch(boolean remote) throws Exception {
        // Builds PlayActivity, clicks its remote button, and builds ControlActivity from the
        // intent that PlayActivity started.
        if (remote) {
            PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();
            play.findViewById(R.id.btn_play_remote).performClick();
            controller = Robolectric.buildActivity(ControlActivity.class, shadowOf(play).getNextStartedActivity()).setup();
        } else {
            controller = FlightHarness.launchControl();
        }
        // up once the rx/tx link carries heartbeats and the command channel has read the parameters
        for (int t = 0; t < 8000; t += 50) {
            if (drone.getHeartbeatCount() > 0 && drone.getCommandCount(ImageTransferCmd.CMD_REQ_SYS_PARAM_GET) > 0) {
                break;
            }
            FlightHarness.run(50);
        }
        // An extra 200 ms lets the work that follows the parameter read settle before the test
        // acts.
        FlightHarness.run(200);
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    /** Opens the slide-to-confirm popup with the button and drags its bar from start to end. */
    private void slideToConfirm(int buttonId) throws Exception {
        tap(view(buttonId));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View bar = popup.getContentView().findViewById(R.id.confirm_seek_bar);
        // Starts at the bar's left edge, at half its height, then drags by the bar's full width
        // and releases.
        Point start = new Point(bar, 0, 0.5f);
        stick(start, bar.getWidth(), 0);
        touch(MotionEvent.ACTION_UP, start, bar.getWidth(), 0);
        assertFalse(popup.isShowing());
    }

    private void waitCommand(ImageTransferCmd cmd) throws Exception {
        // Polls every 50 ms for up to 5000 ms. It then asserts exactly one command of this type,
        // so a repeated request also fails.
        for (int t = 0; t < 5000 && drone.getCommandCount(cmd) == 0; t += 50) {
            FlightHarness.run(50);
        }
        assertEquals(cmd.name(), 1, drone.getCommandCount(cmd));
    }

    /** A point of the stick panel's left or right half. */
    private Point half(boolean right) {
        // A point at 25% or 75% of the panel's width, on its vertical middle, so each half's stick
        // is touched at its centre.
        return new Point(view(R.id.rocker_control_panel), right ? 0.75f : 0.25f, 0.5f);
    }

    /** A point of a view (fractions of its size), touched through the window the view is in. */
    private static final class Point {
        /**
         * Events go to the root view in window coordinates, so normal touch routing picks the view
         * under the point.
         */
        final View root;
        final float x;
        final float y;

        Point(View v, float fx, float fy) {
            int[] p = new int[2];
            v.getLocationInWindow(p);
            root = v.getRootView();
            // For example, a view at window x 100 that is 200 px wide, with fx 0.75, gives x = 100
            // + 150 = 250.
            x = p[0] + v.getWidth() * fx;
            y = p[1] + v.getHeight() * fy;
        }
    }

    /** A finger event at the point moved by dx, dy. */
    private static void touch(int action, Point p, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the meta state is 0.
        MotionEvent e = MotionEvent.obtain(now, now, action, p.x + dx, p.y + dy, 0);
        p.root.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Finger down at the point and moved by dx, dy (a stick goes to full past its radius). */
    private static void stick(Point p, float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, p, 0, 0);
        touch(MotionEvent.ACTION_MOVE, p, dx, dy);
    }

    private static void lift(Point p) {
        touch(MotionEvent.ACTION_UP, p, 0, 0);
    }

    private static void tap(View v) throws Exception {
        Point p = new Point(v, 0.5f, 0.5f);
        touch(MotionEvent.ACTION_DOWN, p, 0, 0);
        touch(MotionEvent.ACTION_UP, p, 0, 0);
        // The 100 ms run lets click handlers and the frames they cause go through before the test
        // goes on.
        FlightHarness.run(100);
    }

    private ControlFrame last() {
        List<ControlFrame> frames = drone.getControlFrames();
        // Throws if no frame has arrived yet, so callers use it only after frames have flowed.
        return frames.get(frames.size() - 1);
    }

    /** Runs until the newest frame has these roll, pitch, throttle, yaw bytes. */
    private ControlFrame await(int roll, int pitch, int throttle, int yaw) throws Exception {
        ControlFrame f = null;
        // Up to 60 steps of 50 ms. Only the newest frame is compared, so a match that has already
        // been followed by another frame does not count.
        for (int t = 0; t < 3000; t += 50) {
            FlightHarness.run(50);
            List<ControlFrame> frames = drone.getControlFrames();
            f = frames.isEmpty() ? null : frames.get(frames.size() - 1);
            if (f != null && f.roll == roll && f.pitch == pitch && f.throttle == throttle && f.yaw == yaw) {
                return f;
            }
        }
        // fail throws, so the return below exists only to satisfy the compiler.
        fail(String.format("no frame %d %d %d %d; last %s", roll, pitch, throttle, yaw, f));
        return null;
    }

    /** Indexes of the frames carrying any of the command bits. */
    private static List<Integer> with(List<ControlFrame> frames, int bits) {
        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < frames.size(); i++) {
            // A frame matches if it shares any bit with the mask, so a mask of several bits counts
            // a frame once.
            if ((frames.get(i).commandBits & bits) != 0) {
                found.add(i);
            }
        }
        return found;
    }
}
