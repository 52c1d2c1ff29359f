package com.evlalio.bluetooth;

/**
 * Static helpers for the device protocol: an XOR checksum, a check for five reserved characters,
 * and a hex dump of bytes.
 */
public final class ProtocolUtils {

    public static byte xorChecksum(byte[] data) {
        byte result = 0;

        if (data != null) {
            int length = data.length;
            // Null or empty input gives 0; otherwise every byte is XORed, e.g. {0x01, 0x02, 0x04}
            // gives 0x07.
            if (length < 2 && length > 0) {
                result ^= data[0];
            } else {
                for (int i = 0; i < length; ++i) {
                    if (i > 1) {
                        result ^= data[i];
                    } else {
                        // The first pass XORs bytes 0 and 1 and advances i, so the loop resumes at
                        // index 2.
                        result = (byte)(data[i] ^ data[++i]);
                    }
                }
            }
        }

        return result;
    }

    public static boolean containsInvalidChars(String s) {
        boolean contains = false;
        if (s != null) {
            // Only uppercase E is rejected; a lowercase e passes.
            if (s.contains("?") || s.contains("E") || s.contains("%") || s.contains(";")
                    || s.contains("+")) {
                contains = true;
            }
        }

        return contains;
    }

    public static String toHexString(byte[] buffer) {
        final int length = buffer.length;
        StringBuffer result = new StringBuffer(length);
        String hex = null;

        for (int i = 0; i < length; ++i) {
            hex = Integer.toHexString(0xFF & buffer[i]);
            if (hex.length() < 2) {
                result.append(0);
            }

            // Each byte becomes two uppercase digits and a space, so {0x0A, 0xFF} gives "0A FF ".
            result.append(hex.toUpperCase()).append(" ");
        }

        return result.toString();
    }

}
