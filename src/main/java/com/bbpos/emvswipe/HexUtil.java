/*
 * Builds outgoing reader frames and converts between bytes and hex text. buildPacket and
 * buildShortFrame assemble a frame, append a one-byte checksum, log it as "out:" hex and pass it
 * to prepareAudio. prepareAudio scales tone timing to the encoder's sample rate before encoding
 * the bytes as audio.
 */
package com.bbpos.emvswipe;

import com.bbpos.task.Checksum;

import java.io.ByteArrayOutputStream;

final class HexUtil {
    protected static final byte[] signature = new byte[] {0x00, 0x00, 0x00, 0x00};
    /**
     * Upper-case digits, so every hex string produced here is upper case.
     */
    private static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    static byte[] prepareAudio(byte[] data) {
        int scaledToneLength = ToneEncoder.toneLength;
        int scaledGapTime = ToneEncoder.toneGap;

        // At 11025 Hz both durations grow by 3.675 and round up; e.g. a tone length of 10 becomes
        // 37. Other rates use the values unchanged.
        if (ToneEncoder.sampleRate == 11025.0) {
            scaledToneLength = (int) Math.ceil(scaledToneLength * 3.675);
            scaledGapTime = (int) Math.ceil(scaledGapTime * 3.675);
        }
        return ToneEncoder.encodeFrame(data, ToneEncoder.sampleRate, false, scaledToneLength, scaledGapTime, ToneEncoder.amplitude);
    }



    protected static byte[] buildPacket(byte head, byte sub, byte[] data) {
        ByteArrayOutputStream payloadBuffer = new ByteArrayOutputStream();
        payloadBuffer.write(head);
        payloadBuffer.write(sub);
        // Two-byte big-endian length, zero for null data; e.g. 300 bytes gives 01 2C. Lengths
        // above 65535 lose their high bits.
        payloadBuffer.write((byte) (data == null ? 0 : data.length >> 8));
        payloadBuffer.write((byte) (data == null ? 0 : data.length));
        if (data != null) {
            payloadBuffer.write(data, 0, data.length);
        }
        // Head, sub, length and data are written again into a second buffer, so the checksum
        // covers exactly those bytes and not the checksum itself.
        ByteArrayOutputStream payloadForChecksum = new ByteArrayOutputStream();
        payloadForChecksum.write(head);
        payloadForChecksum.write(sub);
        payloadForChecksum.write((byte) (data == null ? 0 : data.length >> 8));
        payloadForChecksum.write((byte) (data == null ? 0 : data.length));
        if (data != null) {
            payloadForChecksum.write(data, 0, data.length);
        }
        int checksum = Checksum.compute(payloadForChecksum.toByteArray());
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the checksum takes one
        // byte.
        payloadBuffer.write(checksum);
        ByteArrayOutputStream logBuffer = new ByteArrayOutputStream();
        logBuffer.write(payloadForChecksum.toByteArray(), 0, payloadForChecksum.size());
        logBuffer.write(checksum);
        Logger.log("out:"+toHexString(logBuffer.toByteArray()));
        return prepareAudio(payloadBuffer.toByteArray());
    }

    /**
     * A short frame is a fixed 0xF1 lead byte, then head and sub, with no length or data; the
     * checksum covers those three bytes.
     */
    protected static byte[] buildShortFrame(byte head, byte sub){
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write((byte)0xf1);
        buffer.write(head);
        buffer.write(sub);
        ByteArrayOutputStream payloadForChecksum = new ByteArrayOutputStream();
        payloadForChecksum.write((byte)0xf1);
        payloadForChecksum.write(head);
        payloadForChecksum.write(sub);
        int checksum = Checksum.compute(payloadForChecksum.toByteArray());
        buffer.write(checksum);
        ByteArrayOutputStream logBuffer = new ByteArrayOutputStream();
        logBuffer.write(payloadForChecksum.toByteArray(), 0, payloadForChecksum.size());
        logBuffer.write(checksum);
        Logger.log("out:"+toHexString(logBuffer.toByteArray()));
        return prepareAudio(buffer.toByteArray());
    }


    protected static byte[] hexToBytes(String s) {
        int len = s.length();
        // Two characters per byte; e.g. "1F0A" gives 0x1F 0x0A. An odd length throws
        // StringIndexOutOfBoundsException on the last pair.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    protected static String toHexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length << 1];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking makes negative bytes positive, so each nibble is 0 to 15; e.g. -1 becomes
            // "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j << 1      ] = HEX_DIGITS[v >>> 4];
            hexChars[(j << 1) + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    protected static String toHexString(byte aByte) {
        char[] hexChars = new char[2];
        int v = aByte & 0xFF;
        hexChars[0] = HEX_DIGITS[v >>> 4];
        hexChars[1] = HEX_DIGITS[v & 0x0F];
        return new String(hexChars);
    }

}
