package com.velnorel.mr100devices;

import android.os.Looper;

import com.velnorel.deviceshub.base.CMDCommunicator;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.deviceshub.interfaces.ConnectResultCallback;
import com.velnorel.drone.DevicesUtil;
import com.velnorel.drone.FlightHarness;
import com.velnorel.dronestandin.DroneStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.velnorel.dronestandin.DroneStandIn.PHOTO_PORT;
import static com.velnorel.dronestandin.DroneStandIn.RTSP_PORT;
import static com.velnorel.dronestandin.DroneStandIn.RXTX_PORT;
import static com.velnorel.drone.FlightHarness.run;
import static com.velnorel.drone.FlightHarness.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MR100DevicesTest {
    private DroneStandIn drone;
    /**
     * Set only by tests that open their own Devices. A test that closes it itself resets it to
     * null so tearDown does not close it a second time.
     */
    private Devices opened;

    @Before
    public void setUp() throws Exception {
        drone = FlightHarness.startDrone(FlightHarness.PARAMS);
    }

    @After
    public void tearDown() throws Exception {
        if (opened != null) {
            opened.close();
        }
        FlightHarness.stopDrone(drone);
        run(500); // the async disconnects clear the shared pending-command list: let them finish
    }

    /** open parses the params (keys in any case), updateParams keeps what it is not given, close. */
    @Test
    public void openUpdateParamsAndClose() throws Exception {
        // The part before '?' decides the device type: a query for another type makes open return
        // null.
        assertNull(MR100Devices.open("xr872devices?rtspip=" + DroneStandIn.HOST));
        // Without an RxTxMode key, the rx/tx communicator is not the UDP one.
        assertFalse(MR100Devices.open("mr100devices?rtspip=1.2.3.4").getRxTxCommunicator()
                instanceof MR100RxTxCommunicatorByUDP);
        // The keys come in four different casings. connectJPGSocket=false is what the later
        // photo-socket count of 0 relies on.
        opened = MR100Devices.open("mr100devices?RtspIP=127.0.0.1&RTSPPORT=7070&RxTxMode=udp&connectJPGSocket=false");
        assertTrue(opened.getRxTxCommunicator() instanceof MR100RxTxCommunicatorByUDP);
        // connect returns 0 on success and -1 on failure, as the 7071 case below shows. The
        // drone's RTSP port only accepts and counts.
        assertEquals(0, opened.getVideoCommunicator().connect());
        // The count is raised on the drone's accept thread, so it is polled for up to 2 s rather
        // than read right after connect.
        assertTrue(runUntil(new Callable<Boolean>() { @Override public Boolean call() throws Exception { return drone.getConnectionCount(RTSP_PORT) == 1; } }, 2000));
        opened.updateParams("mr100devices?rtspport=7071");
        // Nothing listens on 7071, and only the port changed here, so the connect fails with -1.
        assertEquals(-1, opened.getVideoCommunicator().connect());
        opened.updateParams("mr100devices?rtspport=7070"); // the IP was kept
        assertEquals(0, opened.getVideoCommunicator().connect());

        CMDCommunicator cmd = opened.getCMDCommunicator();
        // The return value of connect is not used; the test instead waits up to 5 s for
        // isConnected.
        cmd.connect();
        assertTrue(runUntil(new Callable<Boolean>() { @Override public Boolean call() throws Exception { return cmd.isConnected(); } }, 5000));
        assertEquals("connectjpgsocket=false kept by updateParams", 0, drone.getConnectionCount(PHOTO_PORT));
        // The flag is changed while the channel is connected, and the channel is then disconnected
        // and connected again. The wait below expects exactly one photo-socket connection after
        // that reconnect.
        opened.updateParams("mr100devices?connectjpgsocket=true");
        cmd.disconnect();
        cmd.connect();
        assertTrue(runUntil(new Callable<Boolean>() { @Override public Boolean call() throws Exception { return cmd.isConnected() && drone.getConnectionCount(PHOTO_PORT) == 1; } }, 5000));

        RxTxCommunicator rxTx = opened.getRxTxCommunicator();
        rxTx.connect();
        assertTrue(runUntil(new Callable<Boolean>() { @Override public Boolean call() throws Exception { return rxTx.isConnected(); } }, 3000));
        // close alone has to bring down both the command channel and the rx/tx channel, which the
        // next wait checks.
        opened.close();
        assertTrue(runUntil(new Callable<Boolean>() { @Override public Boolean call() throws Exception { return !cmd.isConnected() && !rxTx.isConnected(); } }, 3000));
        opened = null;
    }

    /** deviceshub: the command channel's connect result reaches the callback on the main thread. */
    @Test
    public void connectResultOnMainThread() throws Exception {
        // A thread-safe list, because runUntil polls it while callbacks may be delivered on
        // another thread. Each entry records which thread it ran on.
        List<String> results = new CopyOnWriteArrayList<>();
        ConnectResultCallback callback = new ConnectResultCallback() {
            @Override
            public void onConnectSuccess(int result, String message) {
                // Each entry holds the outcome, whether the sign of the result agrees with it, and
                // whether the callback ran on the main looper, for example "ok true true".
                results.add("ok " + (result >= 0) + " " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void onConnectFail(int result, String message) {
                results.add("fail " + (result < 0) + " " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        };
        // The app's current Devices, whose command channel the test expects to reach the running
        // drone and succeed.
        CMDCommunicator cmd = DevicesUtil.getCurrentConnectDevices().getCMDCommunicator();
        cmd.setConnectResultCallback(callback);
        cmd.connect();
        // Waiting for the first result before starting the second connect fixes the order in the
        // list: success first, then failure.
        assertTrue(runUntil(new Callable<Boolean>() { @Override public Boolean call() throws Exception { return !results.isEmpty(); } }, 5000));
        // nothing listens on 127.0.0.2 (the stand-in binds 127.0.0.1 only): the port is refused
        opened = MR100Devices.open("mr100devices?rtspip=127.0.0.2");
        // The same callback is reused, so both outcomes land in one list.
        opened.getCMDCommunicator().setConnectResultCallback(callback);
        opened.getCMDCommunicator().connect();
        assertTrue(runUntil(new Callable<Boolean>() { @Override public Boolean call() throws Exception { return results.size() == 2; } }, 5000));
        // Both outcomes arrive on the main looper, with a non-negative result for success and a
        // negative one for failure.
        assertEquals("[ok true true, fail true true]", results.toString());
    }

    /** deviceshub: the rx/tx link comes back after the drone drops it, only while auto-reconnect is on. */
    @Test
    public void rxTxReconnectsAfterDrop() throws Exception {
        RxTxCommunicator rxTx = DevicesUtil.getCurrentConnectDevices().getRxTxCommunicator();
        rxTx.setAutoReconnect(true, -1);
        rxTx.connect();
        // A count of exactly 1 here means a later count of 2 stands for one new connection.
        assertTrue(runUntil(new Callable<Boolean>() { @Override public Boolean call() throws Exception { return rxTx.isConnected() && drone.getConnectionCount(RXTX_PORT) == 1; } }, 3000));
        // Closes the drone side of every TCP rx/tx socket, so the app side sees the link end.
        drone.dropRxTxClients();
        // A second accepted connection, with isConnected true, shows the communicator came back
        // without the test calling connect.
        assertTrue(runUntil(new Callable<Boolean>() { @Override public Boolean call() throws Exception { return drone.getConnectionCount(RXTX_PORT) == 2 && rxTx.isConnected(); } }, 5000));
        // With auto-reconnect off, the next drop must leave the link down.
        rxTx.setAutoReconnect(false, 0);
        drone.dropRxTxClients();
        assertTrue(runUntil(new Callable<Boolean>() { @Override public Boolean call() throws Exception { return !rxTx.isConnected(); } }, 3000));
        // Gives any late reconnect attempt 1.5 s to show up as a third connection before the count
        // is checked.
        run(1500);
        assertEquals(2, drone.getConnectionCount(RXTX_PORT));
    }
}
