/*
 * Splits a byte stream into packets framed as 'F','H','>', a command, a low length byte, one
 * further byte, the payload and an XOR checksum, and passes each accepted packet to
 * Callback.onPackage. onByte keeps the last five bytes in head. When isPackageStart matches a
 * header, a candidate buffer is opened with those five bytes copied in, and
 * dealWithSuspectPackages appends each later byte to every open candidate. When a candidate fills
 * it is verified; the first to pass is delivered and all others are dropped.
 */
package com.velnorel.rxtxprotocol.lw_gps_protocol;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class LWGPSPacketSplitter {
    private final Callback callback;
    /**
     * Last five bytes received, oldest first; on a match it holds 'F','H','>', the command and the
     * low length byte.
     */
    private byte[] head = new byte[5];//include package flag: FH>
    /**
     * Set by isPackageStart: the low length byte plus seven (five header bytes, the byte after
     * them and the checksum), so 0x0C gives 19.
     */
    private int suspectPackageSize = 0;
    private final List<AbstractMap.SimpleEntry<byte[], Integer>> suspectPackages = new ArrayList<>();
    private final List<AbstractMap.SimpleEntry<byte[], Integer>> shouldRemovePackages = new ArrayList<>();

    public interface Callback {
        void onPackage(byte[] buffer);
    }

    public LWGPSPacketSplitter(Callback callback) {
        this.callback = callback;
    }

    public void onByte(byte b) {
        this.head[0] = this.head[1];
        this.head[1] = this.head[2];
        this.head[2] = this.head[3];
        this.head[3] = this.head[4];
        this.head[4] = b;
        if (isPackageStart(b)) {
            byte[] suspectCMD = new byte[this.suspectPackageSize];
            System.arraycopy(this.head, 0, suspectCMD, 0, head.length);
            // Index 4 rather than 5 because dealWithSuspectPackages, called below with this same
            // byte, writes the length byte again at 4 and moves on to 5.
            AbstractMap.SimpleEntry<byte[], Integer> simpleEntry = new AbstractMap.SimpleEntry<>(suspectCMD, head.length - 1);
            this.suspectPackages.add(simpleEntry);
        }
        if (!this.suspectPackages.isEmpty()) {
            dealWithSuspectPackages(b);
        }
    }

    private void dealWithSuspectPackages(byte b) {
        boolean foundPackage = false;
        this.shouldRemovePackages.clear();
        for (AbstractMap.SimpleEntry<byte[], Integer> entry : this.suspectPackages) {
            byte[] suspectPackage = entry.getKey();
            int nextIndex = entry.getValue();
            if (suspectPackage.length - 1 > nextIndex) {
                suspectPackage[nextIndex] = b;
                entry.setValue(nextIndex + 1);
            } else if (suspectPackage.length - 1 == nextIndex) {
                suspectPackage[nextIndex] = b;
                if (verifyPackage(suspectPackage)) {
                    foundPackage = true;
                    callback.onPackage(entry.getKey());
                    break;
                } else {
                    this.shouldRemovePackages.add(entry);
                }
            }
        }
        if (!this.shouldRemovePackages.isEmpty()) {
            this.suspectPackages.removeAll(this.shouldRemovePackages);
        }
        if (foundPackage) {
            this.suspectPackages.clear();
        }
    }

    private boolean verifyPackage(byte[] suspectPackage) {
        // Arrays under seven bytes cannot hold the five header bytes, the byte after them and a
        // checksum.
        if (suspectPackage.length < 7) {
            return false;
        }
        // Covers index 3 (the command) through the byte before the checksum, so 'F','H','>' are
        // excluded; for 'l' 0x01 0x00 v c it compares 'l' ^ 0x01 ^ 0x00 ^ v with c.
        byte checkSum = getCheckSum(suspectPackage, 3, suspectPackage.length - 2);
        return checkSum == suspectPackage[suspectPackage.length - 1];
    }

    int state = 0;
    /**
     * Header state machine: 'F','H','>', then a known command, then the low length byte. Any other
     * byte resets to state 0, or to 1 when it is an 'F' that may start the next header.
     */
    private boolean isPackageStart(byte b) {
        if ((state == 0 || state == 1) && b == (byte)'F') {
            state = 1;
            return false;
        } else if (state == 1 && b == (byte)'H') {
            state = 2;
            return false;
        } else if (state == 2 && b == (byte)'>') {
            state = 3;
            return false;
        } else if (state == 3 && b == (byte)'d') {
            state = 4;
            return false;
        } else if (state == 4 && b == (byte)0x0C) {
            // A payload of 0x0C, or 12 bytes, plus seven gives 19.
            suspectPackageSize = 19;
            return true;
        } else if (state == 3 && b == (byte)'e') {
            state = 5;
            return false;
        } else if (state == 5 && b == (byte)0x18) {
            suspectPackageSize = 31;
            return true;
        } else if (state == 3 && b == (byte)'f') {
            state = 6;
            return false;
        } else if (state == 6 && b == (byte)0x03) {
            suspectPackageSize = 10;
            return true;
        } else if (state == 3 && b == (byte)'l') {
            state = 7;
            return false;
        } else if (state == 7 && b == (byte)0x01) {
            suspectPackageSize = 8;
            return true;
        } else if (state == 3 && b == (byte)'n') {
            state = 8;
            return false;
        } else if (state == 8 && b == (byte)0x01) {
            suspectPackageSize = 8;
            return true;
        } else if (state == 3 && b == (byte)0xA0) {
            state = 9;
            return false;
        } else if (state == 9 && b == (byte)0x01) {
            suspectPackageSize = 8;
            return true;
        } else {
            state = b == (byte) 'F' ? 1 : 0;
            return false;
        }

    }


    /**
     * XORs bytes[start] through bytes[end] inclusive, seeded with the first; returns 0 when start
     * exceeds end.
     */
    private static byte getCheckSum(byte[] bytes, int start, int end) {
        byte checkSum = 0;
        for (int i = start; i <= end; i++) {
            if (i == start) {
                checkSum = bytes[start];
            } else {
                checkSum = (byte) (checkSum ^ bytes[i]);
            }
        }
        return checkSum;
    }
}
