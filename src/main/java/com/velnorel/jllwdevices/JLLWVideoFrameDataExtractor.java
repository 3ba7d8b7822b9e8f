/*
 * Reassembles video frames from packets passed to onVideoData and hands them to the registered
 * OnFrameDataCallback. Packets of one short header type are forwarded at once as raw data. The
 * other type carries a 54-byte header with a sequence number, and its payload is appended to a
 * shared 300,000-byte buffer. A frame ends at the first packet that is not full length. It is
 * delivered only if it began at packet 1, arrived without gaps and starts with 0xFF 0xD8.
 */
package com.velnorel.jllwdevices;

import android.util.Log;

import java.util.Arrays;

public class JLLWVideoFrameDataExtractor {
    private static final String TAG = "VideoFrameExtractor";

    private final int PACKET_HEAD_LEN = 54;
    private final byte[] frameBytes = new byte[300 * 1000];
    private int frameBytesCurrentPosition = -1;
    int currentFrameID = 0;
    int currentPacketNum = 0;
    int lastPacketNum = 0;
    private int packetDataLen;

    public void onVideoData(byte[] buffer, int len) {
        // The length stored in byte 5 must equal len; the bytes after the 7-byte header go to
        // onRxDataAvailable as a new array.
        if (len > 7 && buffer[0] == 0x63 && buffer[1] == 0x63
                && buffer[2] == 0x0B && len == (buffer[5] & 0xff)) {
            byte[] data = Arrays.copyOfRange(buffer, 7, len);//截取7字节头部之后的数据
            onFrameDataCallback.onRxDataAvailable(data);
            return;
        }

        if (len < PACKET_HEAD_LEN) {
            return;
        }
        if (!(buffer[0] == 0x63 && buffer[1] == 0x63
                && buffer[2] == 0x03)) {
            return;
        }
        // Bytes 52 and 53, read low byte first, give 120 + 5*256 = 1400.
        boolean packetIsCompleted = buffer[52] == 120 && buffer[53] == 5; //是否为满长度(1400字节)的数据包
        boolean isLastPacket = !packetIsCompleted; //是否为帧的最后一个数据包

        // A full packet must therefore be 54 + 1400 = 1454 bytes long.
        if (len != 1454 && packetIsCompleted) {
            Log.e(TAG, "onVideoData: " + buffer.length);
            return;
        }
        currentPacketNum = (buffer[48] & 0xff);//包流水号
        if (currentPacketNum == 1) {
            frameBytesCurrentPosition = 0;
            lastPacketNum = 1;
        } else {
            // A gap in the sequence sets lastPacketNum to -2, so every later packet is dropped
            // until one numbered 1 arrives. For example, after 255 only 0 is accepted.
            if ((lastPacketNum + 1) % 256 != currentPacketNum) {
                lastPacketNum = -2;
                return;
            }
        }
        lastPacketNum = currentPacketNum;
        packetDataLen = len - PACKET_HEAD_LEN;
        // Writing restarts at offset 0 when the payload would reach the end of the buffer, so the
        // copy stays inside it.
        if (frameBytesCurrentPosition + packetDataLen >= frameBytes.length) {
            frameBytesCurrentPosition = 0;
            //数据溢出处理
            Log.e(TAG, "error :帧数据量太大！");
        }
        if (packetDataLen < 0) {
            return;
        }
        System.arraycopy(buffer, PACKET_HEAD_LEN, frameBytes, frameBytesCurrentPosition, packetDataLen);
        frameBytesCurrentPosition += packetDataLen;
        if (isLastPacket) {
            if (frameBytesCurrentPosition < 2) {
                return;
            }
            int soiFirstByte = frameBytes[0] & 0xff;
            int soiSecondByte = frameBytes[1] & 0xff;
            if (!(soiFirstByte == 255 && soiSecondByte == 216)) {
                return;
            }
            // frameBytes is reused by the next frame, so the receiver must use or copy it before
            // more packets are fed in.
            if (onFrameDataCallback != null) {
                onFrameDataCallback.onFrameDataAvailable(frameBytes, 0, frameBytesCurrentPosition);
            }
        }
    }

    private OnFrameDataCallback onFrameDataCallback;

    public OnFrameDataCallback getOnFrameDataCallback() {
        return onFrameDataCallback;
    }

    public void setOnFrameDataCallback(OnFrameDataCallback onFrameDataCallback) {
        this.onFrameDataCallback = onFrameDataCallback;
    }

    public interface OnFrameDataCallback {
        void onFrameDataAvailable(byte[] frameData, int frameOffset, int frameDataLength);

        void onRxDataAvailable(byte[] data);
    }
}
