/*
 * Tests the rx/tx protocol classes over FakeLink, an in-memory RxTxCommunicator. Every frame the
 * protocol writes is kept in sent, and each byte array queued in reads comes back as one read, so
 * a test controls exactly how incoming bytes are split, merged or corrupted. Frames are written as
 * int lists through b, and xor fills in their checksum in place. Sending tests set stick and
 * command values, start the timed send and match whole frames in sent. Receiving tests queue
 * frames and compare the callback entries, in order, once no more are expected.
 */
package com.velnorel.rxtxprotocol;

import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.drone.FlightHarness;
import com.velnorel.rxtxprotocol.base.RxTxProtocol;
import com.velnorel.rxtxprotocol.base.gps_receiver.DroneMsgCallback;
import com.velnorel.rxtxprotocol.base.gps_receiver.DroneStatusModel;
import com.velnorel.rxtxprotocol.base.simple_receiver.SimpleDroneMsgCallback;
import com.velnorel.rxtxprotocol.hy_blue_light_gps_protocol.HYPacketSplitter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RxTxProtocolTest {
    /** Link that records written frames; each offered array is one read. */
    static class FakeLink extends RxTxCommunicator {
        /**
         * Writes may come from the protocol's timed sender while the test reads, hence a
         * synchronized list. Iterating it still needs a lock on the list itself, as count and the
         * lock check below take.
         */
        final List<byte[]> sent = Collections.synchronizedList(new ArrayList<byte[]>());
        final LinkedBlockingQueue<byte[]> reads = new LinkedBlockingQueue<>();
        @Override protected void openTransport() { }
        @Override protected void closeTransport() { }
        @Override protected void writeTransport(byte[] b) { sent.add(b); }
        /**
         * Waits at most 20 ms for a queued array. It returns 0 when none came and -1 when
         * interrupted. Each queued array must fit in buf, or arraycopy throws.
         */
        @Override protected int readTransport(byte[] buf) {
            byte[] b;
            try { b = reads.poll(20, TimeUnit.MILLISECONDS); } catch (InterruptedException e) { return -1; }
            if (b == null) return 0;
            System.arraycopy(b, 0, buf, 0, b.length);
            return b.length;
        }
        /**
         * Counts the frames in sent that are equal byte for byte to frame, so a repeated frame
         * such as the rocker frame is counted each time it was written.
         */
        int count(byte[] frame) {
            int n = 0;
            synchronized (sent) { for (byte[] s : sent) if (Arrays.equals(s, frame)) n++; }
            return n;
        }
    }

    /**
     * JUnit builds a new test instance for each method, so every test starts with an empty sent
     * list and an empty reads queue.
     */
    private final FakeLink link = new FakeLink();
    private RxTxProtocol protocol;

    @After
    public void tearDown() {
        // The timed send is stopped first so that it no longer writes while the link goes down.
        if (protocol != null) protocol.stopAutomaticTimingSend();
        link.disconnect();
    }

    private void until(Callable<Boolean> c) throws Exception {
        // Fails the test if the condition is not true within 5 s.
        assertTrue(FlightHarness.runUntil(c, 5000));
    }

    private void connect() throws Exception {
        link.connect();
        until(new Callable<Boolean>() { public Boolean call() { return link.isConnected(); } });
    }

    /**
     * Each int is cast to byte, so 0xFF is stored as -1 and a char such as 'F' as its character
     * code.
     */
    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    /** Stores the XOR of [from..to-1] at [to]. */
    private static byte[] xor(byte[] f, int from, int to) {
        // XORs into f[to], so that byte must start at 0. For example, xor(b(0x58, 0x84, 0x01, 7,
        // 0), 1, 4) sets index 4 to 0x84 ^ 0x01 ^ 0x07 = 0x82. f is changed in place and returned.
        for (int i = from; i < to; i++) f[to] ^= f[i];
        return f;
    }

    @Test
    public void lwGpsSendsFramesAndParsesTelemetry() throws Exception {
        connect();
        protocol = RxTxProtocolFactory.createByName("LWGPSProtocol", link);
        final List<String> got = Collections.synchronizedList(new ArrayList<String>());
        protocol.setDroneMsgCallback(new DroneMsgCallback() {
            public void droneStatusUpdate(DroneStatusModel m) {
                got.add(m.rollAngle + " " + m.pitchAngle + " " + m.yawAngle + " " + m.flyMode + " " + m.flyState
                        + " " + m.homeDistance + " " + m.speedH + " " + m.altitude + " " + m.speedV + " "
                        + m.satelliteNum + " " + m.gpsMode + " " + m.headLess + " " + m.remoteRssi + " "
                        + m.droneLat + " " + m.droneLng + " " + m.batteryLevel);
            }
            public void didRecvTakePhotoCmd() { got.add("photo"); }
            public void didRecvRecordStartCmd() { got.add("start"); }
            public void didRecvRecordStopCmd() { got.add("stop"); }
        });
        protocol.setPitch(100); // held at 0xFF, not wrapped to 0
        protocol.setRoll(-50);
        protocol.setAccelerator(25);
        protocol.setYaw(-25);
        protocol.setTakeOff(true);
        protocol.startAutomaticTimingSend(20);
        // Rocker frame: 'F', 'H', '<', type 'j', length 4, 0, four stick bytes, then the XOR of
        // indices 3 to 9. The expected bytes fit 128 + 1.28 × the set value: roll -50 gives 0x40,
        // accelerator 25 gives 0xA0, yaw -25 gives 0x60, and pitch 100 gives 256, held at 0xFF.
        final byte[] rocker = xor(b('F', 'H', '<', 'j', 4, 0, 0xFF, 0x40, 0xA0, 0x60, 0), 3, 10);
        // At one tick per 20 ms, five copies show that the timer repeats the rocker frame.
        until(new Callable<Boolean>() { public Boolean call() { return link.count(rocker) >= 5; } });
        // A frame with one payload byte of 1; its checksum 'e' ^ 1 ^ 0 ^ 1 comes back to 'e'.
        assertTrue(link.count(b('F', 'H', '<', 'e', 1, 0, 1, 'e')) >= 1);
        // This 0x68 frame must appear exactly once while the rocker frame keeps repeating. Its
        // checksum is 0x68 for the same reason as the 'e' frame.
        assertEquals(1, link.count(b('F', 'H', '<', 0x68, 1, 0, 1, 0x68)));

        // Telemetry frame: type 'e', 24 (0x18) payload bytes at indices 6 to 29, and a checksum at
        // index 30 over indices 3 to 29. The byte pairs match the expected text as little-endian
        // signed tenths: 0x9C,0xFF is -100, giving roll -10.0; 25,0 gives pitch 2.5; 0x84,0x03 is
        // 900, giving yaw 90.0; 0xD2,0x04 is 1234, giving home distance 123.4; 0xCE,0xFF is -50,
        // giving altitude -5.0.
        byte[] t = xor(b('F', 'H', '>', 'e', 0x18, 0, 0x9C, 0xFF, 25, 0, 0x84, 0x03, 0x23, 0xD2, 0x04, 200,
                0xCE, 0xFF, 15, 12, 0xA3, 0x40, 0x3A, 0x69, 0x0D, 0x00, 0xFB, 0x0C, 0xBC, 87, 0), 3, 30);
        byte[] bad = t.clone();
        // Index 29 holds the value that comes out as battery level 87 in the good frame. Setting
        // it to 10 without redoing the checksum must get this copy dropped.
        bad[29] = 10;
        link.reads.add(bad); // bad checksum
        link.reads.add(b('F', 'H')); // a cut header just before the frame
        // The good frame is split after 12 bytes across two reads, so the parser has to keep the
        // first part until the rest arrives.
        link.reads.add(Arrays.copyOfRange(t, 0, 12));
        link.reads.add(Arrays.copyOfRange(t, 12, 31));
        // A one-byte 0xA0 frame with checksum 0xA0, which the expected list shows as the photo
        // callback.
        link.reads.add(b('F', 'H', '>', 0xA0, 1, 0, 1, 0xA0));
        until(new Callable<Boolean>() { public Boolean call() { return got.size() >= 2; } });
        // An extra 100 ms, so that a callback which should not happen, such as one for the bad
        // frame, is still caught by the exact comparison below.
        FlightHarness.run(100);
        assertEquals(Arrays.asList("-10.0 2.5 90.0 TakeOff OutOfControlAndFlyingBack 123.4 20.0 -5.0 1.5 12 1 1 40 "
                + "22.5 -114.0 87", "photo"), got);
    }

    @Test
    public void hySplitterGivesWholePacketsAndDropsBadOnes() {
        final List<byte[]> got = new ArrayList<>();
        HYPacketSplitter splitter = new HYPacketSplitter(new HYPacketSplitter.Callback() {
            // A copy is stored, so the result does not depend on whether the splitter reuses the
            // array it passes.
            public void onPackage(byte[] p) { got.add(p.clone()); }
        });
        // payload holds a header pattern whose packet does not verify
        byte[] a = xor(b(0x58, 0x8A, 0x0C, 1, 0x58, 0x84, 0x01, 7, 9, 2, 3, 4, 5, 6, 7, 0), 1, 15);
        // c is 5 bytes with checksum 0x82. a's indices 4 to 7 hold the same first four bytes but
        // are followed by 9 instead of 0x82. In a, c and d, the third byte plus 4 gives the packet
        // length: 0x0C gives 16, 0x01 gives 5, 0x03 gives 7.
        byte[] c = xor(b(0x58, 0x84, 0x01, 7, 0), 1, 4);
        // d's checksum is 0xAC ^ 0x03 ^ 1 ^ 2 ^ 3 = 0xAF.
        byte[] d = xor(b(0x58, 0xAC, 0x03, 1, 2, 3, 0), 1, 6);
        byte[] badC = c.clone();
        // Only the checksum is changed, so the length still matches and the checksum alone has to
        // reject the packet.
        badC[4]++;
        // In order: leading junk, a, the corrupt c, the good c, a lone flag byte before d, and a
        // flag plus one more byte cut short before a second a.
        byte[][] stream = {b(0, 0x99), a, badC, c, b(0x58), d, b(0x58, 0x8A), a};
        // The bytes are fed one at a time, so packet boundaries depend only on the splitter.
        for (byte[] part : stream) for (byte x : part) splitter.onByte(x);
        // Four packets: the junk, badC and both broken starts produce none.
        assertEquals(4, got.size());
        assertArrayEquals(a, got.get(0));
        assertArrayEquals(c, got.get(1));
        assertArrayEquals(d, got.get(2)); // after a doubled flag
        assertArrayEquals(a, got.get(3)); // after a cut header
    }

    @Test
    public void opticalFlowCommandsAndMessages() throws Exception {
        // An unknown name gives null, checked before the link is even connected.
        assertNull(RxTxProtocolFactory.createByName("NoSuchProtocol", link));
        connect();
        protocol = RxTxProtocolFactory.createByName("OpticalFlowDroneProtocol", link);
        protocol.setRoll(100);
        protocol.setPitch(-100);
        protocol.setYaw(50);
        protocol.setTakeOff(true);
        protocol.setUnlocked(true);
        protocol.setHeadless(true);
        protocol.startAutomaticTimingSend(20);
        until(new Callable<Boolean>() { public Boolean call() { return link.sent.size() >= 4; } });
        // First frame: 0x66, roll 100 as 0xFF, pitch -100 as 0x00, throttle (never set in this
        // test) as 0x80, yaw 50 as 0xC0, then command byte 0x61. Index 6 stays 0, index 7 holds
        // the XOR of indices 1 to 6, and 0x99 ends the frame. In DroneStandIn.ControlFrame's
        // names, 0x61 is UNLOCK 0x40 | HEADLESS 0x20 | TAKE_OFF 0x01.
        assertArrayEquals(xor(b(0x66, 0xFF, 0x00, 0x80, 0xC0, 0x61, 0, 0, 0x99), 1, 7), link.sent.get(0));
        assertEquals(0x20, link.sent.get(3)[5]); // take off and unlock once, headless kept
        protocol.setUnlocked(false);
        protocol.setHeadless(false);
        // Taken after the change, so the wait needs four frames sent with unlock and headless
        // cleared.
        final int n = link.sent.size();
        until(new Callable<Boolean>() { public Boolean call() { return link.sent.size() >= n + 4; } });
        int locks = 0;
        synchronized (link.sent) {
            // Mask 0x81 is LOCK | TAKE_OFF. Frame 0, which carries TAKE_OFF, is skipped, so the
            // test expects exactly one later frame with either bit set.
            for (byte[] f : link.sent.subList(1, link.sent.size())) locks += (f[5] & 0x81) != 0 ? 1 : 0;
        }
        assertEquals(1, locks);
        // The newest frame carries no command bits, so headless is no longer set.
        assertEquals(0, link.sent.get(link.sent.size() - 1)[5]);

        final List<String> got = Collections.synchronizedList(new ArrayList<String>());
        protocol.setSimpleDroneMsgCallback(new SimpleDroneMsgCallback() {
            public void didRecvTakePhotoCmd() { got.add("photo"); }
            public void didRecvRecordStartCmd() { got.add("start"); }
            public void didRecvRecordStopCmd() { got.add("stop"); }
            public void onBatteryLevel(int level, float voltage) { got.add(level + " " + voltage); }
        });
        // The frame layout is the one DroneStandIn.droneFrame builds: 0x58, type, level, voltage
        // in tenths, XOR of indices 1 to 3, 0x99. Here 4 ^ 50 ^ 37 = 0x13, so the checksum 0x14
        // must get this battery frame dropped.
        link.reads.add(b(0x58, 4, 50, 37, 0x14, 0x99)); // bad checksum
        link.reads.add(b(0x58, 4)); // cut frame just before a good one
        // A complete take-photo frame (type 1, checksum 1), followed by the first three bytes of a
        // battery frame that the next read finishes.
        link.reads.add(b(0x58, 1, 0, 0, 1, 0x99, 0x58, 4, 80));
        // Level 80 with 38 tenths of a volt, which gives the expected "80 3.8".
        link.reads.add(b(38, 4 ^ 80 ^ 38, 0x99));
        until(new Callable<Boolean>() { public Boolean call() { return got.size() >= 2; } });
        // An extra 100 ms, so that a callback for the bad or cut frame would still show up in the
        // comparison below.
        FlightHarness.run(100);
        assertEquals(Arrays.asList("photo", "80 3.8"), got);
    }
}
