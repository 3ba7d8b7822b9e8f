/*
 * Splits a byte stream into packets made of the flag 0x58, a command id, a payload length, the
 * payload and an XOR checksum, and passes each accepted packet to Callback.onPackage. onByte keeps
 * the last three bytes in head and feeds each byte to isPackageStart. A recognised header opens a
 * candidate buffer, and dealWithSuspectPackages then appends each later byte to every open
 * candidate. Several candidates can be open at once, since header-like bytes may occur inside a
 * payload. When a candidate fills, verifyPackage checks it; the first to pass is delivered and all
 * other candidates are dropped.
 */
package com.velnorel.rxtxprotocol.hy_blue_light_gps_protocol;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class HYPacketSplitter {
    private final Callback callback;
    /**
     * Sliding window of the last three bytes, oldest first; when a header completes it holds the
     * flag, the command id and the length byte.
     */
    private byte[] head = new byte[3];//include package flag
    /**
     * Total packet size chosen by isPackageStart on a match: the length byte plus four for flag,
     * command, length and checksum, so a length of 0x0C gives 16.
     */
    private int suspectPackageSize = 0;
    /**
     * Each entry pairs a candidate buffer with the index where its next byte is stored.
     */
    private final List<AbstractMap.SimpleEntry<byte[], Integer>> suspectPackages = new ArrayList<>();
    private final List<AbstractMap.SimpleEntry<byte[], Integer>> shouldRemovePackages = new ArrayList<>();

    public interface Callback {
        void onPackage(byte[] buffer);
    }

    public HYPacketSplitter(Callback callback) {
        this.callback = callback;
    }

    public void onByte(byte b) {
        this.head[0] = this.head[1];
        this.head[1] = this.head[2];
        this.head[2] = b;
        if (isPackageStart(b)) {
            // The bytes after a header are payload: the header search starts over.
            this.state = 0;
            // Sized from the match just made; for 0x58 0x8A 0x0C it is 16, with the flag and
            // command copied into indexes 0 and 1.
            byte[] suspectCMD = new byte[this.suspectPackageSize];
            suspectCMD[0] = this.head[0];
            suspectCMD[1] = this.head[1];
            // Starts at index 2 because dealWithSuspectPackages, called below with this same byte,
            // stores the length byte there.
            AbstractMap.SimpleEntry<byte[], Integer> simpleEntry = new AbstractMap.SimpleEntry<>(suspectCMD, 2);
            this.suspectPackages.add(simpleEntry);
        }
        // Also runs on the byte that completed a header, so the new candidate receives its length
        // byte while older candidates take it as payload.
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
            // While more than one slot remains, the byte is stored and the index advanced; the
            // last slot triggers verification. For a 16-byte candidate, indexes 2 to 14 take the
            // first branch and index 15 the second.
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
        // Removal waits until after the loop because removing from the list inside the for-each
        // loop would throw ConcurrentModificationException.
        if (!this.shouldRemovePackages.isEmpty()) {
            this.suspectPackages.removeAll(this.shouldRemovePackages);
        }
        if (foundPackage) {
            // Bytes held by overlapping candidates belong to the accepted packet, so all of them
            // are discarded.
            this.suspectPackages.clear();
        }
    }

    private boolean verifyPackage(byte[] suspectPackage) {
        if (suspectPackage.length < 2) {
            return false;
        }
        // The checksum covers the command id through the last payload byte, leaving out the flag
        // at index 0 and the checksum byte itself; for 0x58 0x84 0x01 p c it compares 0x84 ^ 0x01
        // ^ p with c.
        byte checkSum = getCheckSum(suspectPackage, 1, suspectPackage.length - 2);
        return checkSum == suspectPackage[suspectPackage.length - 1];
    }

    /**
     * Only moves on when it sees 0x58 followed by a known command id and then that command's
     * length byte. Any unexpected byte resets it to 0, or to 1 when it is 0x58, so a doubled flag
     * byte or a cut header still lines up.
     */
    int state = 0;
    /**
     * The same length value can be valid after different commands (0x0C after 0x8A or 0x9C), so
     * the state reached through the command id decides which lengths are accepted.
     */
    private boolean isPackageStart(byte b) {
        // state machine over the header bytes: 0x58, command id, payload length
        if ((state == 0 || state == 1) && b == (byte)0x58) {
            state = 1;
            return false;
        } else if (state == 1 && b == (byte)0x8A) {
            state = 2;
            return false;
        } else if (state == 2 && b == (byte)0x0C) {
            suspectPackageSize = 16;
            return true;
        } else if (state == 1 && b == (byte)0x8B) {
            state = 3;
            return false;
        } else if (state == 3 && b == (byte)0x0E) {
            suspectPackageSize = 18;
            return true;
        } else if (state == 3 && b == (byte)0x0F) {
            suspectPackageSize = 19;
            return true;
        } else if (state == 1 && b == (byte)0x8C) {
            state = 4;
            return false;
        } else if (state == 4 && b == (byte)0x0D) {
            suspectPackageSize = 17;
            return true;
        } else if (state == 4 && b == (byte)0x0E) {
            suspectPackageSize = 18;
            return true;
        } else if (state == 4 && b == (byte)0x16) {
            suspectPackageSize = 26;
            return true;
        } else if (state == 1 && b == (byte)0x8D) {
            state = 5;
            return false;
        } else if (state == 5 && b == (byte)0x26) {
            suspectPackageSize = 42;
            return true;
        } else if (state == 1 && b == (byte)0x84) {
            state = 6;
            return false;
        } else if (state == 6 && b == (byte)0x01) {
            suspectPackageSize = 5;
            return true;
        } else if (state == 1 && b == (byte)0x8E) {
            state = 7;
            return false;
        } else if (state == 7 && b == (byte)0x04) {
            suspectPackageSize = 8;
            return true;
        } else if (state == 1 && b == (byte)0x8F) {
            state = 8;
            return false;
        } else if (state == 8 && b == (byte)0x08) {
            suspectPackageSize = 12;
            return true;
        } else if (state == 1 && b == (byte)0x91) {
            state = 9;
            return false;
        } else if (state == 9 && b == (byte)0x13) {
            suspectPackageSize = 23;
            return true;
        } else if (state == 1 && b == (byte)0xFD) {
            state = 10;
            return false;
        } else if (state == 10 && b == (byte)0x04) {
            suspectPackageSize = 8;
            return true;
        } else if (state == 1 && b == (byte)0xFE) {
            state = 11;
            return false;
        } else if (state == 11 && b == (byte)0x19) {
            suspectPackageSize = 29;
            return true;
        } else if (state == 1 && b == (byte)0xAC) {
            state = 12;
            return false;
        } else if (state == 12 && b == (byte)0x03) {
            suspectPackageSize = 7;
            return true;
        } else if (state == 1 && b == (byte)0x9C) {
            state = 13;
            return false;
        } else if (state == 13 && b == (byte)0x17) {
            suspectPackageSize = 27;
            return true;
        } else if (state == 13 && b == (byte)0x0C) {
            suspectPackageSize = 16;
            return true;
        } else if (state == 1 && b == (byte)0xAD) {
            state = 14;
            return false;
        } else if (state == 14 && b == (byte)0x02) {
            suspectPackageSize = 6;
            return true;
        } else if (state == 1 && b == (byte)0x9D) {
            state = 15;
            return false;
        } else if (state == 15 && b == (byte)0x0E) {
            suspectPackageSize = 18;
            return true;
        } else if (state == 1 && b == (byte)0x9B) {
            state = 16;
            return false;
        } else if (state == 16 && b == (byte)0x24) {
            suspectPackageSize = 40;
            return true;
        } else if (state == 1 && b == (byte)0x30) {
            state = 17;
            return false;
        } else if (state == 17 && b == (byte)0x03) {
            suspectPackageSize = 7;
            return true;
        } else {
            state = b == (byte) 0x58 ? 1 : 0;
            return false;
        }
    }

    /**
     * XORs bytes[start] through bytes[end] inclusive, seeded with the first; if start exceeds end
     * the loop never runs and 0 is returned.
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
