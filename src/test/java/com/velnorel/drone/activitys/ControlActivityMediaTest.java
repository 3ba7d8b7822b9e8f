package com.velnorel.drone.activitys;

import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonParser;
import com.guanxukeji.videobackgroundmusicpicker.BGMPicker;
import com.velnorel.drone.Constants;
import com.velnorel.drone.FlightHarness;
import com.velnorel.drone.R;
import com.velnorel.dronestandin.DroneStandIn;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import static com.velnorel.mr100devices.model.ImageTransferCmd.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ControlActivity's photo, record and mode buttons, tapped as a user does, against the drone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ControlActivityMediaTest {
    /**
     * The shared external image and video collections, counted and read back to see what the
     * activity saved.
     */
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private DroneStandIn drone;
    private ActivityController<ControlActivity> controller;
    /**
     * Taken from controller at launch. It is replaced when a test launches again.
     */
    private ControlActivity activity;

    @Before
    public void setUp() throws Exception {
        drone = FlightHarness.startDrone(FlightHarness.PARAMS);
        // Launching in setUp lets tests that need no drone link tap buttons at once.
        launch();
    }

    @After
    public void tearDown() {
        try {
            activity.finish();
            controller.pause().stop().destroy();
        } finally {
            FlightHarness.stopDrone(drone);
        }
    }

    @Test
    public void photoOnMainCameraIsTheDronesAndAnAbortedOneLeavesNoFile() throws Exception {
        awaitReady();
        tap(R.id.control_bar_take_picture);
        // awaitGallery waits until there is one image row and the app's photo folder is empty, so
        // the file was moved into the gallery and not left behind.
        awaitCommands(CMD_REQ_VID_ENC_CAPTURE, 1);
        awaitGallery(IMAGES, 1, Constants.getPhotoPath(activity));
        Bitmap photo = galleryBitmap(IMAGES);
        // the drone's app_flag[0] is 1, so its photo is stretched to 4096x2160
        assertEquals(4096, photo.getWidth());
        assertEquals(2160, photo.getHeight());

        drone.setPushPhotoOnCapture(false);
        tap(R.id.control_bar_take_picture);
        awaitCommands(CMD_REQ_VID_ENC_CAPTURE, 2);
        // An aborted push of 1000, after which 1000 ms are run to give the activity time to react.
        drone.pushAbortedPhoto(1000);
        FlightHarness.run(1000);
        // The folder is still empty and the gallery still holds only the first photo, so nothing
        // of the aborted transfer was kept.
        assertEquals(0, new File(Constants.getPhotoPath(activity)).list().length);
        assertEquals(1, rows(IMAGES));
    }

    @Test
    public void switchCameraTellsDroneAndPhotoThenIsAVideoFrame() throws Exception {
        awaitReady();
        tap(R.id.control_bar_switch_camera);
        awaitCommands(CMD_SWICH_CAMERA, 1);
        // The command's JSON PARAM is 1 after one switch.
        assertEquals(1, param(CMD_SWICH_CAMERA));
        tap(R.id.control_bar_take_picture);
        awaitGallery(IMAGES, 1, Constants.getPhotoPath(activity));
        // No capture command went to the drone. The image came from the local video, whose frame
        // is 640 px wide.
        assertEquals(0, drone.getCommandCount(CMD_REQ_VID_ENC_CAPTURE));
        assertEquals(640, galleryBitmap(IMAGES).getWidth());
    }

    @Test
    public void recordToggleRecordsHereAndOnDroneOnlyWhileVideoPlays() throws Exception {
        awaitReady();
        final TextView time = activity.findViewById(R.id.control_bar_record_time_text);
        // One record tap also checks the MV record toggle and shows the running time.
        tap(R.id.control_bar_record_video);
        assertTrue(checked(R.id.control_bar_mv_record_video));
        assertTrue(time.isShown());
        awaitCommands(CMD_REQ_VID_ENC_START, 1);
        // The time text reading "00:02" shows that recording lasted at least two seconds before
        // the stop.
        assertTrue(until(new Callable<Boolean>() {
            public Boolean call() {
                return time.getText().toString().equals("00:02");
            }
        }));
        tap(R.id.control_bar_record_video);
        assertFalse(time.isShown());
        awaitCommands(CMD_REQ_VID_ENC_STOP, 1);
        // The recorded video ends up as one gallery row and leaves the video folder empty.
        awaitGallery(VIDEOS, 1, Constants.getVideoPath(activity));

        // a drone whose video port answers nothing: no video, no recording
        tearDown();
        // rtspport=1 points the video at a port that answers nothing.
        drone = FlightHarness.startDrone(FlightHarness.PARAMS + "&rtspport=1");
        launch();
        FlightHarness.run(1500);
        tap(R.id.control_bar_record_video);
        // The toggle refuses to stay checked and sends no start command when no video plays.
        assertFalse(checked(R.id.control_bar_record_video));
        assertFalse(activity.findViewById(R.id.control_bar_record_time_text).isShown());
        assertEquals(0, drone.getCommandCount(CMD_REQ_VID_ENC_START));
    }

    @Test
    public void flipButtonTogglesTheDronesFlip() throws Exception {
        awaitReady();
        tap(R.id.control_bar_menu);
        // Each tap flips the state. PARAM goes 1 and then 0 over the two commands.
        tap(R.id.control_bar_rev);
        awaitCommands(CMD_REQ_FLIP_SET, 1);
        assertEquals(1, param(CMD_REQ_FLIP_SET));
        tap(R.id.control_bar_rev);
        awaitCommands(CMD_REQ_FLIP_SET, 2);
        assertEquals(0, param(CMD_REQ_FLIP_SET));
    }

    @Test
    public void magnifySeekBarSetsVideoMagnification() throws Exception {
        // No awaitReady here: the magnifier changes only the local view.
        tap(R.id.control_bar_menu);
        tap(R.id.control_bar_scale);
        View bar = activity.findViewById(R.id.magnify_seekbar);
        assertTrue(bar.isShown());
        assertTrue(checked(R.id.control_bar_mv_scale));
        // dragged from the bottom to the top: 2x
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() - 1);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 0);
        // Read by reflection from the video view's private field.
        assertEquals(2f, (Float) videoField("mMagnification"), 0.001f);
        tap(R.id.control_bar_scale);
        assertFalse(bar.isShown());
    }

    @Test
    public void filterPopupSetsTheChosenFilter() throws Exception {
        tap(R.id.control_bar_menu);
        tap(R.id.control_bar_filter);
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        // The second row of the popup's list, read after the layout pass inside item.
        TextView item = (TextView) item(popup, 1);
        tap(item);
        // The filter object's class name must contain the row's label, which links the row tapped
        // to the filter set.
        assertTrue(videoField("mGPUFilter").getClass().getSimpleName().contains(item.getText()));
        tap(R.id.control_bar_filter);
        assertFalse(popup.isShowing());
    }

    @Test
    public void particlePopupSetsEffectAndClosesTheFilterPopup() throws Exception {
        tap(R.id.control_bar_mv);
        tap(R.id.control_bar_mv_filter);
        PopupWindow filters = latestPopup();
        // Opening the particle popup closes the filter popup and unchecks the filter toggle.
        tap(R.id.control_bar_cool_video);
        PopupWindow particles = latestPopup();
        assertTrue(particles.isShowing());
        assertFalse(filters.isShowing());
        assertFalse(checked(R.id.control_bar_mv_filter));
        // The same row tapped twice turns the effect on and then off again, so the plist field
        // goes non-null and then null.
        tap(item(particles, 0));
        assertNotNull(videoField("mParticlePlistFile"));
        tap(item(particles, 0));
        assertNull(videoField("mParticlePlistFile"));
        tap(R.id.control_bar_cool_video);
        assertFalse(particles.isShowing());
    }

    @Test
    public void mvModeRecordsWhilePlayingTheChosenMusic() throws Exception {
        // An empty file in the app's music folder, so the picker has something to list.
        File music = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "song.mp3");
        new FileOutputStream(music).close();
        // Robolectric's player plays only what it is told about
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A one-element array lets the anonymous listener hand back the player the activity
        // creates.
        final MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                player[0] = mediaPlayer;
            }
        });
        tap(R.id.control_bar_mv);
        tap(R.id.control_bar_music_name);
        // Builds the chooser from the intent the activity started, as the system would.
        ActivityController<BGMPicker.ChooseActivity> chooser = Robolectric.buildActivity(BGMPicker.ChooseActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        // The control activity is paused while the chooser is in front, as it would be on a
        // device.
        controller.pause();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        FlightHarness.run(100);
        // The list's second item is the file created above.
        assertEquals("song.mp3", list.getItemAtPosition(1));
        View row = list.getChildAt(1);
        // Coordinates are relative to the list, 5 px inside the row's top-left corner.
        touch(list, MotionEvent.ACTION_DOWN, row.getX() + 5, row.getY() + 5);
        touch(list, MotionEvent.ACTION_UP, row.getX() + 5, row.getY() + 5);
        FlightHarness.run(300);
        assertTrue(chooser.get().isFinishing());
        // On resume the chosen name must be shown on the music button.
        controller.resume();
        assertEquals("song.mp3", ((TextView) activity.findViewById(R.id.control_bar_music_name)).getText().toString());
        awaitReady();
        tap(R.id.control_bar_mv_record_video);
        // Playback starts as soon as MV recording starts.
        assertTrue(player[0].isPlaying());
        FlightHarness.run(500);
        tap(R.id.control_bar_mv_record_video);
        // Stopping the recording releases the player, so it ends in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
        awaitGallery(VIDEOS, 1, Constants.getVideoPath(activity));
    }

    @Test
    public void vrModeSwapsTheBarForItsTwinToggle() throws Exception {
        ToggleButton extra = activity.findViewById(R.id.control_bar_vr_mode_extra);
        View bar = activity.findViewById(R.id.control_bar_default);
        tap(R.id.control_bar_menu);
        tap(R.id.control_bar_vr_mode);
        // VR mode hides the default bar and shows its checked twin toggle in its place.
        assertTrue(extra.isShown() && extra.isChecked() && !bar.isShown());
        tap(extra);
        // Unchecking the twin turns VR mode off, unchecks the menu toggle and brings the bar back.
        assertTrue(!extra.isShown() && !checked(R.id.control_bar_vr_mode) && bar.isShown());
    }

    @Test
    public void gestureAndFollowMeExcludeEachOther() throws Exception {
        View tips = activity.findViewById(R.id.control_bar_gesture_tips);
        tap(R.id.control_bar_menu);
        tap(R.id.control_bar_gesture);
        assertTrue(tips.isShown());
        // While gesture recognition is on, the follow toggle stays unchecked and a toast explains
        // why.
        tap(R.id.control_bar_humanoid_follower);
        assertFalse(checked(R.id.control_bar_humanoid_follower));
        assertEquals(activity.getString(R.string.please_close_gesture_recognition), ShadowToast.getTextOfLatestToast());
        tap(R.id.control_bar_gesture);
        assertFalse(tips.isShown());
        // The reverse case: with follow mode on, the gesture toggle is refused in the same way.
        startFollowing();
        tap(R.id.control_bar_gesture);
        assertFalse(checked(R.id.control_bar_gesture));
        assertEquals(activity.getString(R.string.please_close_humanoid_follower_mode), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void followMeSteersTowardsTheChosenBoxUntilLeft() throws Exception {
        awaitReady();
        tap(R.id.control_bar_menu);
        startFollowing();
        // a small box right of centre: far off and to the right, so forward and turn right
        View view = activity.findViewById(R.id.humanoid_follower_view);
        // A drag from (70%, 40%) to (90%, 60%) of the view marks the box the drone should follow.
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() * 0.7f, view.getHeight() * 0.4f);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() * 0.9f, view.getHeight() * 0.6f);
        awaitYawAndPitch(1);
        tap(R.id.control_bar_humanoid_follower);
        assertEquals(activity.getString(R.string.exit_humanoid_follower), ShadowToast.getTextOfLatestToast());
        // Once follow mode ends, both yaw and pitch return to the centre byte.
        awaitYawAndPitch(0);
    }

    /** The follow toggle, then confirm in the tips popup. */
    private void startFollowing() {
        tap(R.id.control_bar_humanoid_follower);
        // The first tap only opens the tips popup. The toggle is checked once the popup's confirm
        // button is tapped.
        assertFalse(checked(R.id.control_bar_humanoid_follower));
        PopupWindow tips = latestPopup();
        tap(tips.getContentView().findViewById(R.id.confirm_follow_me));
        assertTrue(checked(R.id.control_bar_humanoid_follower));
        assertFalse(tips.isShowing());
    }

    private void launch() {
        controller = FlightHarness.launchControl();
        activity = controller.get();
    }

    /** Yaw and pitch of the drone's latest control frame: both centred (0) or both positive (1). */
    private void awaitYawAndPitch(final int sign) throws Exception {
        assertTrue(until(new Callable<Boolean>() {
            public Boolean call() {
                List<DroneStandIn.ControlFrame> frames = drone.getControlFrames();
                DroneStandIn.ControlFrame f = frames.get(frames.size() - 1);
                // Signs are taken relative to the centre byte 128. For example, yaw 0xC0 (192)
                // gives +64, whose signum is 1; 128 gives 0. The newest frame is read, so at least
                // one frame must exist.
                return Integer.signum(f.yaw - 128) == sign && Integer.signum(f.pitch - 128) == sign;
            }
        }));
    }

    private int param(ImageTransferCmd cmd) {
        // The last command of this type is parsed as JSON, and its PARAM field is read as an int.
        return JsonParser.parseString(drone.getLastCommand(cmd)).getAsJsonObject().get("PARAM").getAsInt();
    }

    private boolean checked(int id) {
        return ((ToggleButton) activity.findViewById(id)).isChecked();
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** A row of a popup's list as laid out now (a click rebinds the rows). */
    private static View item(PopupWindow popup, int index) throws Exception {
        FlightHarness.run(100);
        return ((ViewGroup) popup.getContentView()).getChildAt(index);
    }

    private int rows(Uri uri) {
        // try-with-resources closes the cursor after it is counted.
        try (Cursor c = activity.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** n rows in the gallery and the app's own folder emptied into it. */
    private void awaitGallery(final Uri uri, final int n, final String folder) throws Exception {
        assertTrue(until(new Callable<Boolean>() {
            public Boolean call() {
                // Both conditions must hold at once: n rows, and no file left in the app's own
                // folder.
                return rows(uri) == n && new File(folder).list().length == 0;
            }
        }));
    }

    private Bitmap galleryBitmap(Uri uri) throws Exception {
        // Sorted by _id DESC, so the first row is the most recently inserted.
        try (Cursor c = activity.getContentResolver().query(uri, new String[]{"_id"}, null, null, "_id DESC")) {
            c.moveToFirst();
            // The row's content URI is built from its _id and then opened to decode the stored
            // image.
            try (InputStream in = activity.getContentResolver().openInputStream(Uri.withAppendedPath(uri, c.getString(0)))) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    private IjkVideoView video() {
        return activity.findViewById(R.id.ijk_video_view);
    }

    /** The video view stand-in keeps these settings but shows none of them. */
    private Object videoField(String name) throws Exception {
        Field field = IjkVideoView.class.getDeclaredField(name);
        // The fields are private, so access has to be opened up before they can be read.
        field.setAccessible(true);
        return field.get(video());
    }

    private static boolean until(Callable<Boolean> condition) throws Exception {
        return FlightHarness.runUntil(condition, 8000);
    }

    private void awaitCommands(final ImageTransferCmd cmd, final int n) throws Exception {
        assertTrue(cmd.name(), until(new Callable<Boolean>() {
            public Boolean call() {
                // The count must be exactly n, so a surplus command keeps the condition false
                // until the time runs out.
                return drone.getCommandCount(cmd) == n;
            }
        }));
    }

    /** Video playing, parameters read, photo socket connected. */
    private void awaitReady() throws Exception {
        assertTrue(until(new Callable<Boolean>() {
            public Boolean call() {
                return video().isPlaying() && drone.getCommandCount(CMD_REQ_SYS_PARAM_GET) > 0
                        && drone.getConnectionCount(DroneStandIn.PHOTO_PORT) > 0;
            }
        }));
        // An extra 200 ms after the conditions hold lets the follow-up work settle.
        FlightHarness.run(200);
    }

    private void tap(int id) {
        tap(activity.findViewById(id));
    }

    /** A finger tap at the centre of a view on screen. */
    private static void tap(View v) {
        // Tapping a hidden view fails the test here, rather than sending events that nothing would
        // handle.
        assertTrue(v.isShown());
        // Coordinates are relative to the view itself, because the event is dispatched to the view
        // directly and not through the root.
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
        touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        // Idling the main looper runs the work each event posted before the next step starts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
