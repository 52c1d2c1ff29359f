package com.bbpos.task;

/**
 * The check values of the readers' frames, one definition for every package that frames or parses
 * them (the legacy frame's CRC, the LRC of line replies, the sum byte of card data blocks).
 */
public final class Checksum {
    private Checksum() {
    }

    /** CRC-8 (polynomial 0x07, initial value 0, no reflection) over all bytes: the frame check byte. */
    public static byte compute(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return (byte) crc;
    }

    /** Longitudinal redundancy check: the XOR of all bytes. */
    public static byte computeLrc(byte[] data) {
        int lrc = 0;
        for (byte b : data) {
            lrc ^= b;
        }
        return (byte) lrc;
    }

    /** The low eight bits of the sum of all bytes, as 0..255. */
    public static int computeSum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return sum & 0xFF;
    }
}
