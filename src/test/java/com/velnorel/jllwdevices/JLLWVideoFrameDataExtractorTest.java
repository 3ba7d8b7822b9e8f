/*
 * Feeds a hand-built sequence of video packets to JLLWVideoFrameDataExtractor and checks which
 * whole JPEG frames and which rx data it reports through its callback. Frames are assembled from
 * consecutive packets: full packets of 1400 payload bytes continue a frame and a shorter last
 * packet ends it. A gap in the sequence numbers, or a frame that does not begin with the JPEG
 * start bytes, yields no frame.
 */
package com.velnorel.jllwdevices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class JLLWVideoFrameDataExtractorTest {

    /** A video packet: 54-byte header, payload filled with seq; a full one is marked 1400 long. */
    private static byte[] packet(int seq, boolean full, int payload, boolean jpegStart) {
        byte[] p = new byte[54 + payload];
        p[0] = 0x63;
        p[1] = 0x63;
        p[2] = 0x03;
        // Byte 48 carries the sequence number, and the payload is filled with the same value, so
        // each byte of a frame shows which packet it came from.
        p[48] = (byte) seq;
        if (full) {
            // The length 1400 is stored low byte first: 120 + 5 × 256 = 1400.
            p[52] = 120;
            p[53] = 5;
        }
        Arrays.fill(p, 54, p.length, (byte) seq);
        if (jpegStart) {
            p[54] = (byte) 0xFF;
            p[55] = (byte) 0xD8;
        }
        return p;
    }

    @Test
    public void extractsWholeJpegFramesOnly() {
        final List<byte[]> frames = new ArrayList<>();
        final List<byte[]> rx = new ArrayList<>();
        JLLWVideoFrameDataExtractor extractor = new JLLWVideoFrameDataExtractor();
        extractor.setOnFrameDataCallback(new JLLWVideoFrameDataExtractor.OnFrameDataCallback() {
            public void onFrameDataAvailable(byte[] data, int offset, int length) {
                frames.add(Arrays.copyOfRange(data, offset, offset + length));
            }
            public void onRxDataAvailable(byte[] data) {
                rx.add(data);
            }
        });
        byte[][] stream = {
                {0x63, 0x63, 0x0B, 0, 0, 10, 0, 7, 8, 9}, // short data packet
                packet(1, true, 1400, true),
                packet(2, true, 946, false), // marked full but short: dropped
                packet(2, false, 100, false), // last packet: frame of 1500
                packet(1, true, 1400, true),
                packet(3, false, 100, false), // packet 2 lost: no frame
                packet(0, false, 100, false), // nor from packet 0 after the gap
                packet(4, false, 100, false),
                packet(1, false, 50, false), // not a JPEG
                packet(1, false, 60, true),
        };
        for (byte[] p : stream) {
            extractor.onVideoData(p, p.length);
        }
        assertEquals(1, rx.size());
        // The short data packet goes to onRxDataAvailable, carrying only its last three bytes.
        assertArrayEquals(new byte[]{7, 8, 9}, rx.get(0));
        assertEquals(2, frames.size());
        byte[] a = frames.get(0);
        // The first frame is packet 1's 1400 bytes plus the final packet's 100: byte 1399 still
        // comes from packet 1 and byte 1400 from packet 2.
        assertEquals(1500, a.length);
        assertEquals((byte) 0xD8, a[1]);
        assertEquals(1, a[1399]);
        assertEquals(2, a[1400]);
        assertEquals(2, a[1499]);
        assertEquals(60, frames.get(1).length);
        assertEquals((byte) 0xFF, frames.get(1)[0]);
    }
}
