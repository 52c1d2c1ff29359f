package com.bbpos.bluetooth;

import com.bbpos.task.Checksum;

import java.io.ByteArrayOutputStream;

/** Hex helpers and the status packets of the legacy reader protocol. */
final class ByteUtil {
    /** The controller whose link the packets go to. */
    static WisePadController controller;

    private ByteUtil() {
    }

    static String bytesToHex(byte[] data) {
        return TlvUtils.toHexString(data);
    }

    static byte[] hexToBytes(String hex) {
        return TlvUtils.fromHexString(hex);
    }

    /** The short status packet {@code F1 code status crc} as sent over audio. */
    static byte[] encrypt(byte code, byte status) {
        byte[] packet = {(byte) 0xF1, code, status, 0};
        packet[3] = Checksum.compute(new byte[] {packet[0], packet[1], packet[2]});
        return packet;
    }

    /** The same packet as sent over Bluetooth: wrapped in AA ... BB, with AA, BB and CC escaped by CC. */
    static byte[] decrypt(byte code, byte status) {
        return wrap(encrypt(code, status));
    }

    static byte[] wrap(byte[] packet) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);
        for (byte b : packet) {
            if (b == (byte) 0xAA || b == (byte) 0xBB || b == (byte) 0xCC) {
                out.write(0xCC);
            }
            out.write(b);
        }
        out.write(0xBB);
        return out.toByteArray();
    }
}
