/*
 * Tests MR100CMDCommunicator against a DroneStandIn that setUp starts through FlightHarness with
 * PARAMS; the communicator is taken from whichever device DevicesUtil then reports as current.
 * Requests are made with callbacks that append to CopyOnWriteArrayList collections, which the test
 * polls with runUntil because results arrive asynchronously. What the app sent is checked through
 * the drone's per-command counts and the PARAM object of the last command JSON it received. FTP
 * behaviour is checked through files under the drone's root folder. Most tests call connect first,
 * while ftpFiles makes its requests without it.
 */
package com.velnorel.mr100devices;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnorel.deviceshub.base.CMDCommunicator;
import com.velnorel.deviceshub.base.bean.RemoteVideoFiles;
import com.velnorel.drone.DevicesUtil;
import com.velnorel.drone.FlightHarness;
import com.velnorel.dronestandin.DroneStandIn;
import com.velnorel.mr100devices.model.ImageTransferCmd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.velnorel.drone.FlightHarness.run;
import static com.velnorel.drone.FlightHarness.runUntil;
import static com.velnorel.mr100devices.model.ImageTransferCmd.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MR100CMDCommunicatorTest {
    private DroneStandIn drone;
    private MR100CMDCommunicator cmd;
    /**
     * Local cache folder that holds the photo, download and firmware files.
     */
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    /** Collects results as "code:text". */
    private static class Res extends CMDCommunicator.OnExecuteCMDResult {
        final List<String> got = new CopyOnWriteArrayList<>();

        @Override
        public void onResult(int result, String resultStr) {
            got.add(result + ":" + resultStr);
        }

        String await() throws Exception {
            assertTrue(runUntil(new Callable<Boolean>() { @Override public Boolean call() throws Exception { return !got.isEmpty(); } }, 8000));
            return got.get(0);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The communicator is fetched only after startDrone, from the device that is current at
        // that point.
        drone = FlightHarness.startDrone(FlightHarness.PARAMS);
        cmd = (MR100CMDCommunicator) DevicesUtil.getCurrentConnectDevices().getCMDCommunicator();
    }

    @After
    public void tearDown() throws Exception {
        FlightHarness.stopDrone(drone);
        run(500); // the async disconnect clears the shared pending-command list: let it finish
    }

    private void connect() throws Exception {
        cmd.connect();
        // photos go to the stand-in's registered photo clients: wait until it has ours
        assertTrue(runUntil(new Callable<Boolean>() { @Override public Boolean call() throws Exception { return cmd.isConnected() && drone.getConnectionCount(DroneStandIn.PHOTO_PORT) > 0; } }, 5000));
    }

    private JsonObject param(ImageTransferCmd c) {
        // Parses the last command of type c that the drone received as JSON and returns its PARAM
        // object.
        return JsonParser.parseString(drone.getLastCommand(c)).getAsJsonObject().getAsJsonObject("PARAM");
    }

    /** Commands: not connected -1, the drone's RESULT, no reply -505, cancel -507 (and nothing after it). */
    @Test
    public void commandResultCodes() throws Exception {
        Res notConnected = new Res();
        // The -1 result is read before connecting and with no waiting, so it must be delivered
        // during the call itself.
        cmd.remoteStartRecord(true, 2, notConnected);
        assertEquals("-1", notConnected.got.get(0).split(":")[0]);
        connect();
        // The drone answers the SSID command with RESULT 3, showing that the drone's own code
        // reaches the callback unchanged.
        drone.setCommandResult(CMD_REQ_NET_SSID, 3);
        Res wifi = new Res();
        cmd.setWiFiConfig("MyDrone", "secret", null, null, wifi);
        assertTrue(wifi.await().startsWith("3:"));
        assertEquals("MyDrone", param(CMD_REQ_NET_SSID).get("ssid").getAsString());

        // With replies switched off, frameRate must time out with -505, while the stop-record
        // request cancelled straight away gets -507.
        drone.setAnswerCommands(false);
        Res frameRate = new Res();
        Res cancelled = new Res();
        cmd.setFrameRate(true, 25, 1, frameRate);
        cmd.remoteStopRecord(true, 1, cancelled).cancel();
        assertEquals("-505", frameRate.await().split(":")[0]);
        // The extra 300 ms gives a late timeout result time to arrive. cancelled must still hold
        // exactly one result, and the frame-rate command must have been sent only once.
        run(300);
        assertEquals(1, cancelled.got.size());
        assertEquals("-507", cancelled.got.get(0).split(":")[0]);
        assertEquals(1, drone.getCommandCount(SET_FRAME_RATE));

        // a message without RESULT is skipped, and the reply after it still arrives
        drone.setAnswerCommands(true);
        // The extra message names the format command by its ordinal, so it matches the pending
        // request by CMD but carries no RESULT.
        drone.setMessageBeforeReply("{\"CMD\":\"" + CMD_REQ_FORMAT.ordinal() + "\"}");
        Res format = new Res();
        cmd.formatSDCard(3, format);
        assertTrue(format.await().startsWith("0:"));
    }

    /** The drone closing the command connection is seen as a lost connection. */
    @Test
    public void droneClosingTheCommandSocketDisconnects() throws Exception {
        FlightHarness.stopDrone(drone);
        // The drone is restarted with connectJPGSocket=false, and the communicator is fetched
        // again from the device now current, as in setUp.
        drone = FlightHarness.startDrone(FlightHarness.PARAMS + "&connectJPGSocket=false");
        cmd = (MR100CMDCommunicator) DevicesUtil.getCurrentConnectDevices().getCMDCommunicator();
        cmd.connect();
        assertTrue(runUntil(new Callable<Boolean>() { @Override public Boolean call() throws Exception { return cmd.isConnected(); } }, 5000));
        // Stopping the drone closes the socket from the drone's side; isConnected must turn false
        // within 3000 ms without any call on cmd.
        drone.stop();
        assertTrue(runUntil(new Callable<Boolean>() { @Override public Boolean call() throws Exception { return !cmd.isConnected(); } }, 3000));
    }

    /** SD card status and format, firmware version and MAC after connect, video quality. */
    @Test
    public void deviceQueries() throws Exception {
        // The card is present with total 1000 and free 400, reported below as result 0, state 7
        // and those sizes. After removal the same query reports state 0 and zero sizes.
        drone.setSdCard(true, 1000, 400);
        connect();
        List<String> sd = new CopyOnWriteArrayList<>();
        cmd.getRemoteSDCardStatus(3, new CMDCommunicator.OnSDStatesCallback() {
            @Override
            public void onResult(int r, int state, long total, long free) {
                sd.add(r + " " + state + " " + total + " " + free);
            }
        });
        assertTrue(runUntil(new Callable<Boolean>() { @Override public Boolean call() throws Exception { return !sd.isEmpty(); } }, 5000));
        Res format = new Res();
        cmd.formatSDCard(3, format);
        assertTrue(format.await().startsWith("0:"));
        // The format request must carry filesystem 1 in its PARAM.
        assertEquals(1, param(CMD_REQ_FORMAT).get("filesystem").getAsInt());
        drone.setSdCard(false, 0, 0);
        cmd.getRemoteSDCardStatus(3, new CMDCommunicator.OnSDStatesCallback() {
            @Override
            public void onResult(int r, int state, long total, long free) {
                sd.add(r + " " + state + " " + total + " " + free);
            }
        });
        assertTrue(runUntil(new Callable<Boolean>() { @Override public Boolean call() throws Exception { return sd.size() == 2; } }, 5000));
        assertEquals("[0 7 1000 400, 0 0 0 0]", sd.toString());

        Res firmware = new Res();
        Res mac = new Res();
        // Both requests are in flight at the same time, and each callback must still get the
        // answer to its own command.
        cmd.getFirmwareVersion(3, firmware);
        cmd.getDevicesMACString(true, 3, mac);
        assertEquals("0:" + DroneStandIn.FIRMWARE, firmware.await());
        assertEquals("0:" + DroneStandIn.MAC, mac.await());

        // The RTSP connection count is taken before the change, so that exactly one reconnect can
        // be detected afterwards.
        int videoConnects = drone.getConnectionCount(DroneStandIn.RTSP_PORT);
        Res quality = new Res();
        // These arguments must produce a preview-resolution command of 640 × 480.
        cmd.setVideoQuality(true, 100, 3, 3, quality);
        assertTrue(quality.await().startsWith("0:"));
        assertEquals(640, param(CMD_REQ_PREVIEW_RESOLUTION).get("width").getAsInt());
        assertEquals(480, param(CMD_REQ_PREVIEW_RESOLUTION).get("height").getAsInt());
        // the video is reconnected once the drone answered
        assertTrue(runUntil(new Callable<Boolean>() { @Override public Boolean call() throws Exception { return drone.getConnectionCount(DroneStandIn.RTSP_PORT) == videoConnects + 1; } }, 3000));
    }

    /** A pushed photo lands in the named file; an aborted one is deleted. */
    @Test
    public void remotePhotoWrittenAndAbortedDeleted() throws Exception {
        byte[] jpg = new byte[10000]; // more than two 4096-byte packets
        new Random(1).nextBytes(jpg);
        drone.setPhotoBytes(jpg);
        List<String> events = new CopyOnWriteArrayList<>();
        // generatePhotoFileName hands out p1.jpg and then p2.jpg, removing each one, so the first
        // photo is written to p1 and the aborted one is begun in p2.
        List<File> names = new ArrayList<>(Arrays.asList(new File(dir, "p1.jpg"), new File(dir, "p2.jpg")));
        cmd.setReceiveRemotePhotoCallback(new CMDCommunicator.OnReceiveRemotePhotoCallback() {
            @Override
            public String generatePhotoFileName() {
                return names.remove(0).getPath();
            }

            @Override
            public void onReceive(int progress, boolean finish, String photoFileName) {
                // Only the final event or a failure (negative progress) is recorded; intermediate
                // progress is ignored.
                if (finish || progress < 0) {
                    events.add(progress + " " + new File(photoFileName).getName());
                }
            }
        });
        connect();
        cmd.sendReceiveRemotePhotoCMD();
        assertTrue(runUntil(new Callable<Boolean>() { @Override public Boolean call() throws Exception { return !events.isEmpty(); } }, 5000));
        assertArrayEquals(jpg, Files.readAllBytes(new File(dir, "p1.jpg").toPath()));
        // The drone sends a photo that stops partway through; the callback must report -1 for
        // p2.jpg, and the partial file must be gone.
        drone.pushAbortedPhoto(5000);
        assertTrue(runUntil(new Callable<Boolean>() { @Override public Boolean call() throws Exception { return events.size() == 2; } }, 5000));
        assertEquals("[100 p1.jpg, -1 p2.jpg]", events.toString());
        assertFalse(new File(dir, "p2.jpg").exists());
    }

    /** FTP listings keep only .mp4/.jpg, abnormal-flight records, download, delete. */
    @Test
    public void ftpFiles() throws Exception {
        File root = drone.getRoot();
        // Each file's content is its own relative path, so a download can be checked against the
        // name it came from.
        for (String f : new String[]{"mnt/video/a.mp4", "mnt/video/B.MP4", "mnt/video/n.txt", "mnt/photo/p.jpg",
                "mnt/photo/x.png", "mnt/abnormal_flight/f.mp4", "mnt/abnormal_flight/f.log"}) {
            Files.write(new File(root, f).toPath(), f.getBytes());
        }
        Res videos = new Res();
        cmd.getRemoteRecordFileList(true, 5, 100, null, videos);
        List<String> names = new ArrayList<>();
        // substring(2) drops the "0:" prefix that Res adds, which assumes a one-digit result code,
        // and leaves the listing text for string2RemoteVideoFiles.
        for (RemoteVideoFiles.RemoteVideoFilesBean b : cmd.string2RemoteVideoFiles(videos.await().substring(2))
                .getRemote_video_files()) {
            names.add(b.getVideo_name());
        }
        Collections.sort(names);
        // The names are sorted because listing order is not part of the check. n.txt is dropped
        // while B.MP4 is kept, so the extension match ignores case.
        assertEquals("[/mnt/video/B.MP4, /mnt/video/a.mp4]", names.toString());
        Res pics = new Res();
        cmd.getRemotePicFileList(true, 5, 100, null, pics);
        String picList = pics.await();
        // Only p.jpg may appear in the picture list; x.png must be filtered out.
        assertTrue(picList, picList.startsWith("0:") && picList.contains("/mnt/photo/p.jpg") && !picList.contains("x.png"));
        List<String> abnormal = new CopyOnWriteArrayList<>();
        cmd.getAbnormalFlightRecordFileList(5, new CMDCommunicator.OnRecordFileCallback() {
            @Override
            public void onResult(int result, List<String> fileList) {
                abnormal.add(result + " " + fileList);
            }

            @Override
            public void onResultExtra(int result, List<RemoteVideoFiles.RemoteVideoFilesBean> fileList) {
            }
        });
        assertTrue(runUntil(new Callable<Boolean>() { @Override public Boolean call() throws Exception { return !abnormal.isEmpty(); } }, 5000));
        // From the abnormal-flight folder only the .mp4 file is listed; f.log is left out.
        assertEquals("0 [/mnt/abnormal_flight/f.mp4]", abnormal.get(0));

        // Neither new nor sub exists in the cache folder, so the download must create the missing
        // parent folders.
        File local = new File(dir, "new/sub/a.mp4");
        Res download = new Res();
        cmd.downloadRemoteRecordFile(5, "/mnt/video/a.mp4", local.getPath(), download);
        assertTrue(download.await().startsWith("0:"));
        assertEquals("mnt/video/a.mp4", new String(Files.readAllBytes(local.toPath())));
        Res delete = new Res();
        cmd.deleteRemotePicFile(true, 5, "/mnt/photo/p.jpg", delete);
        assertTrue(delete.await().startsWith("0:"));
        // The delete acts on the drone's real file under its root.
        assertFalse(new File(root, "mnt/photo/p.jpg").exists());
    }

    /** Firmware upload over FTP (state 2), then the update command with the MD5 (state 3). */
    @Test
    public void firmwareUploadThenUpdate() throws Exception {
        // 50000 seeded random bytes, so the uploaded file can be compared byte for byte.
        byte[] fw = new byte[50000];
        new Random(2).nextBytes(fw);
        File file = new File(dir, "fw.bin");
        Files.write(file.toPath(), fw);
        connect();
        List<String> states = new CopyOnWriteArrayList<>();
        CMDCommunicator.OnUploadFirmwareCallback cb = new CMDCommunicator.OnUploadFirmwareCallback() {
            @Override
            public void onResult(int r, int progress, int state, String msg) {
                states.add(r + " " + progress + " " + state);
            }
        };
        // A missing file fails immediately with result -1, progress 0 and state 0, which is
        // asserted without waiting.
        cmd.uploadFirmware(60, new File(dir, "missing.bin").getPath(), "9", cb);
        assertEquals("[-1 0 0]", states.toString());
        states.clear();
        cmd.uploadFirmware(60, file.getPath(), "1.2.3", cb);
        assertTrue(runUntil(new Callable<Boolean>() { @Override public Boolean call() throws Exception { return states.size() == 2; } }, 10000));
        // Two callbacks arrive in order: first the FTP upload finishing (result 0, progress 100,
        // state 2), then the update command (result 1, state 3).
        assertEquals("[0 100 2, 1 100 3]", states.toString());
        // The upload is stored under temp, named as the version plus .zip.
        assertArrayEquals(fw, Files.readAllBytes(new File(drone.getRoot(), "temp/1.2.3.zip").toPath()));
        JsonObject p = param(CMD_REQ_FIRMWARE_UPDATE);
        // %032x pads the hex digest to 32 digits, because BigInteger drops leading zeros; a digest
        // whose first byte is 0x0a would otherwise print only 31 digits.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(fw)));
        assertEquals(md5, p.get("md5").getAsString());
        assertEquals("1.2.3", p.get("ver").getAsString());

        // a store the server refuses (the name is a folder) fails
        states.clear();
        // A folder already named temp/9.zip makes the FTP store for version 9 fail.
        new File(drone.getRoot(), "temp/9.zip").mkdirs();
        Files.write(file.toPath(), new byte[100]);
        cmd.uploadFirmware(60, file.getPath(), "9", cb);
        assertTrue(runUntil(new Callable<Boolean>() { @Override public Boolean call() throws Exception { return !states.isEmpty(); } }, 10000));
        // The refused store reports result -1, progress 0 and state 5.
        assertEquals("[-1 0 5]", states.toString());
    }
}
