package com.bbpos.emvswipe;

/**
 * The audio line code of the reader link, both ways: two-frequency (F2F) coding, where the level
 * flips at every bit cell boundary and a 1 bit flips once more mid-cell. A frame on the line is 16
 * zero bits of preamble, the sync bytes SwipeDecoder.SYNC_PATTERN, the frame bytes MSB first and 4
 * zero bits of trailer, then silence. Output is 8-bit unsigned stereo PCM. Public, as the BBDevice
 * facade (com.bbpos.app.controller) plays and reads this same line code in audio mode.
 */
public final class ToneEncoder {
    static double sampleRate = 44100.0;
    /** Samples per bit cell at 44.1 kHz. */
    static int toneLength = 20;
    /** Samples of silence after a frame. */
    static int toneGap = 400;
    /** Peak distance from the 8-bit midpoint 128. */
    static int amplitude = 100;

    private ToneEncoder() {
    }

    /** Samples per bit cell the engine plays and reads (PulseDecoder's cell length). */
    public static int cellLength() {
        return toneLength;
    }

    /** A whole frame (its bytes and check byte) as the engine plays it, with its tone settings. */
    public static byte[] encode(byte[] frame) {
        return HexUtil.prepareAudio(frame);
    }

    /**
     * @param invert start the first cell low instead of high
     */
    static byte[] encodeFrame(byte[] data, double rate, boolean invert, int cellLength, int gapLength, int level) {
        // One byte per bit, each 0 or 1, ready for the cell loop.
        java.io.ByteArrayOutputStream bits = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < 16; i++) {
            bits.write(0);
        }
        writeBits(bits, SwipeDecoder.SYNC_PATTERN);
        writeBits(bits, data);
        for (int i = 0; i < 4; i++) {
            bits.write(0);
        }
        byte[] bitArray = bits.toByteArray();
        // One cell of samples per bit plus the silent gap, times 2 for the stereo pair. With 100
        // bits, 20-sample cells and a 400-sample gap: (100*20+400)*2 = 4800 bytes.
        byte[] out = new byte[(bitArray.length * cellLength + gapLength) * 2];
        int polarity = invert ? -1 : 1;
        int pos = 0;
        for (byte bit : bitArray) {
            for (int s = 0; s < cellLength; s++) {
                // A 1 bit flips halfway through its cell; with 20-sample cells that is at sample
                // 10.
                if (bit == 1 && s == cellLength / 2) {
                    polarity = -polarity;
                }
                // With level 100 the samples are 228 and 28. 228 is stored as byte -28, and
                // reading it back with & 0xFF gives the unsigned value again. A level above 127
                // would wrap.
                byte sample = (byte) (128 + polarity * level);
                out[pos++] = sample;
                out[pos++] = sample;
            }
            // The level flips at every cell boundary, whatever the bit.
            polarity = -polarity;
        }
        // The trailing gap is the midpoint 128 on both channels, which reads as silence.
        while (pos < out.length) {
            out[pos++] = (byte) 128;
        }
        return out;
    }

    private static void writeBits(java.io.ByteArrayOutputStream bits, byte[] bytes) {
        for (byte b : bytes) {
            // Most significant bit first.
            for (int mask = 0x80; mask != 0; mask >>= 1) {
                bits.write((b & mask) != 0 ? 1 : 0);
            }
        }
    }
}
