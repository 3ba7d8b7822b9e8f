/*
 * Drives the app under Robolectric from the play screen onward, against a DroneStandIn that each
 * test starts and that counts the commands, heartbeats, control frames and connections per port it
 * receives. pressPlay can store connection params in settings, then clicks Play in PlayActivity
 * and returns the intent that click started. launch builds ControlActivity from that intent and
 * keeps its controller in control. Tests then wait with FlightHarness.run and runUntil and compare
 * the drone's counters or the views' visibility. tearDown destroys any live ControlActivity before
 * stopping the drone, and closeControl can also be called mid-test so a test can launch a second
 * time.
 */
package com.velnorel.drone.activitys;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.velnorel.deviceshub.base.Devices;
import com.velnorel.drone.Constants;
import com.velnorel.drone.DevicesUtil;
import com.velnorel.drone.FlightHarness;
import com.velnorel.drone.R;
import com.velnorel.dronestandin.DroneStandIn;
import com.velnorel.ijkvideoview.widget.media.IjkVideoView;
import com.velnorel.mediastorestandin.MediaStoreStandIn;
import com.velnorel.mr100devices.MR100Devices;
import com.velnorel.mr100devices.model.ImageTransferCmd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

import static com.velnorel.drone.FlightHarness.run;
import static com.velnorel.drone.FlightHarness.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, connect, live video, menu and buttons, Wi-Fi check, from PlayActivity on. */
@RunWith(RobolectricTestRunner.class)
public class PlayAndConnectTest {
    /**
     * Shared application context, used both for the settings written through Constants and for
     * system services such as the connectivity manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private DroneStandIn drone;
    /**
     * Controller of the most recently launched ControlActivity, or null once closed; it is kept so
     * the activity can be taken down through its lifecycle instead of being left resumed.
     */
    private ActivityController<ControlActivity> control;

    @Before
    public void setUp() throws Exception {
        drone = new DroneStandIn();
        drone.start();
        MediaStoreStandIn.register();
    }

    @After
    public void tearDown() {
        // The activity's lifecycle is ended first, while the drone is still running; stopDrone
        // comes after.
        closeControl();
        FlightHarness.stopDrone(drone);
    }

    /** Launches PlayActivity (with params in settings, unless null) and presses Play. */
    private Intent pressPlay(String params) {
        // With null the settings are left as they are, so the app falls back to its own default
        // drone address, which withoutSettingTheDroneIsOpenedAtItsOwnAddress relies on.
        if (params != null) {
            Constants.setDevicesParams(app, params);
        }
        // setup() takes the activity through create, start and resume, so the Play button is live.
        // The intent the click started is then read back from the shadow, and it is null if
        // nothing was started.
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();
        play.findViewById(R.id.btn_play).performClick();
        return shadowOf(play).getNextStartedActivity();
    }

    private ControlActivity launch(String params) {
        // The intent Play produced is passed in unchanged, so ControlActivity sees the same extras
        // as in a real launch; setup() runs it up to resumed.
        control = Robolectric.buildActivity(ControlActivity.class, pressPlay(params)).setup();
        return control.get();
    }

    private void closeControl() {
        if (control != null) {
            // The lifecycle calls go in order: pause, stop, destroy. Resetting to null makes a
            // second call do nothing, for example from tearDown after a test has already closed
            // the activity.
            control.pause().stop().destroy();
            control = null;
        }
    }

    @Test
    public void playOpensTheDroneFromSettingsAndStartsControl() {
        // The device must already be chosen when the Play click returns, because DevicesUtil is
        // asked for it with no waiting. Its IP must be the one given in PARAMS.
        Intent intent = pressPlay(FlightHarness.PARAMS);
        assertEquals(ControlActivity.class.getName(), intent.getComponent().getClassName());
        Devices devices = DevicesUtil.getCurrentConnectDevices();
        assertTrue(devices instanceof MR100Devices);
        assertEquals(DroneStandIn.HOST, ((MR100Devices) devices).getDevicesIP());
    }

    @Test
    public void withoutSettingTheDroneIsOpenedAtItsOwnAddress() {
        pressPlay(null);
        assertEquals("192.168.201.1", ((MR100Devices) DevicesUtil.getCurrentConnectDevices()).getDevicesIP());
    }

    @Test
    public void resumeConnectsSyncsSendsHeartbeatsAndRotationOnceThenBackCloses() throws Exception {
        // Setting the rotate flag makes the connected ControlActivity send exactly one flip
        // command, after which the flag is expected back at false.
        Constants.setIsRotateVideo(app, true);
        ControlActivity activity = launch(FlightHarness.PARAMS);
        // Waits up to 8000 ms for exactly one date-time set, one system-parameter get and one flip
        // set, plus at least one heartbeat; drone.report() becomes the failure message.
        assertTrue(drone.report(), runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return drone.getCommandCount(ImageTransferCmd.CMD_REQ_DATE_TIME_SET) == 1
                        && drone.getCommandCount(ImageTransferCmd.CMD_REQ_SYS_PARAM_GET) == 1
                        && drone.getCommandCount(ImageTransferCmd.CMD_REQ_FLIP_SET) == 1
                        && drone.getHeartbeatCount() > 0;
            }
        }, 8000));
        // Without an rxtxmode param the rx/tx link is a single connection to RXTX_PORT and no UDP
        // peer appears, the reverse of udpRxTxModeSendsHeartbeatsOverUdp.
        assertEquals(1, drone.getConnectionCount(DroneStandIn.RXTX_PORT));
        assertFalse(drone.hasUdpPeer());

        int before = drone.getHeartbeatCount();
        long start = System.nanoTime();
        run(3000);
        // Heartbeats are checked against the real elapsed seconds, not the 3000 passed to run,
        // with a tolerance of 1.2. For example, if 3.1 s pass, any count from 1.9 to 4.3 is
        // accepted, so 2 to 4 heartbeats, which fits about one per second.
        double seconds = (System.nanoTime() - start) / 1e9;
        assertEquals(seconds, drone.getHeartbeatCount() - before, 1.2);
        // Still one flip command after more heartbeats shows that rotation is sent once per
        // connect and not repeated.
        assertEquals(1, drone.getCommandCount(ImageTransferCmd.CMD_REQ_FLIP_SET));
        assertFalse(Constants.getIsRotateVideo(app));

        activity.findViewById(R.id.control_bar_back_button).performClick();
        assertTrue(activity.isFinishing());
        // The 500 ms pause lets the shutdown started by finishing settle before the counts are
        // taken. Any heartbeat or control frame in the following 2000 ms then fails the equality
        // checks.
        run(500);
        int heartbeats = drone.getHeartbeatCount();
        int frames = drone.getControlFrames().size();
        run(2000);
        assertEquals(heartbeats, drone.getHeartbeatCount());
        assertEquals(frames, drone.getControlFrames().size());
        assertFalse(DevicesUtil.getCurrentConnectDevices().getRxTxCommunicator().isConnected());
    }

    @Test
    public void udpRxTxModeSendsHeartbeatsOverUdp() throws Exception {
        launch(FlightHarness.PARAMS + "&rxtxmode=udp");
        // Appending rxtxmode=udp moves heartbeats to UDP: the wait needs a UDP peer and a
        // heartbeat, and no connection may reach RXTX_PORT.
        assertTrue(runUntil(new Callable<Boolean>() { @Override public Boolean call() throws Exception { return drone.hasUdpPeer() && drone.getHeartbeatCount() > 0; } }, 5000));
        assertEquals(0, drone.getConnectionCount(DroneStandIn.RXTX_PORT));
    }

    @Test
    public void liveVideoPlaysAndTheBackgroundFadesOut() throws Exception {
        ControlActivity activity = launch(FlightHarness.PARAMS);
        View background = activity.findViewById(R.id.control_background);
        IjkVideoView video = activity.findViewById(R.id.ijk_video_view);
        // The wait condition is the background view turning GONE within 10 s, after which the
        // video must be playing. One RTSP connection shows that a single stream was opened.
        assertTrue(runUntil(new Callable<Boolean>() { @Override public Boolean call() throws Exception { return background.getVisibility() == View.GONE; } }, 10000));
        assertTrue(video.isPlaying());
        assertEquals(1, drone.getConnectionCount(DroneStandIn.RTSP_PORT));
    }

    @Test
    public void menuMvAlbumAndSupportButtons() {
        ControlActivity activity = launch(FlightHarness.PARAMS);
        View menuLayout = activity.findViewById(R.id.control_bar_menu_layout);
        View mvGroup = activity.findViewById(R.id.control_bar_mv_group);
        View defaultBar = activity.findViewById(R.id.control_bar_default);

        // The menu button toggles the menu layout: the first click shows it, and after Support has
        // started ContactUsActivity, the second click hides it again.
        activity.findViewById(R.id.control_bar_menu).performClick();
        assertEquals(View.VISIBLE, menuLayout.getVisibility());
        activity.findViewById(R.id.control_bar_support).performClick();
        assertEquals(ContactUsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.control_bar_menu).performClick();
        assertEquals(View.INVISIBLE, menuLayout.getVisibility());

        // MV swaps the default bar for the MV group and close swaps them back, so the two are
        // always in opposite states.
        activity.findViewById(R.id.control_bar_mv).performClick();
        assertEquals(View.VISIBLE, mvGroup.getVisibility());
        assertEquals(View.INVISIBLE, defaultBar.getVisibility());
        activity.findViewById(R.id.control_bar_close).performClick();
        assertEquals(View.INVISIBLE, mvGroup.getVisibility());
        assertEquals(View.VISIBLE, defaultBar.getVisibility());

        activity.findViewById(R.id.control_bar_album).performClick();
        assertEquals(MediaSelectActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wifiDialogShowsOnlyWithoutWifi() {
        // With Wi-Fi as the active network no dialog is shown at all; ShadowDialog starts empty in
        // each test, so null proves nothing appeared.
        setActiveNetwork(ConnectivityManager.TYPE_WIFI);
        launch(FlightHarness.PARAMS);
        assertNull(ShadowDialog.getLatestDialog());
        closeControl();

        // connected, but over the mobile network: still no Wi-Fi
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE);
        launch(FlightHarness.PARAMS);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.wifi_check_message), shadowOf(dialog).getMessage().toString());
    }

    private void setActiveNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a CONNECTED, available one of the given type and
        // subtype 0.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
