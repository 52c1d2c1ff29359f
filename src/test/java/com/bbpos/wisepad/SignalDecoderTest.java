package com.bbpos.wisepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;

import org.junit.Test;

/**
 * The audio link's coding. Reader to phone: a bit is a full pulse when it differs from the one
 * before, two half pulses when equal. Phone to reader (11025 b/s, 8-bit stereo): each bit is four
 * samples, a full cycle (third sample silent) when it equals the bit before, a half cycle when not.
 */
public class SignalDecoderTest {
    /** The reader's signal for one frame: preamble, a half and a full pulse, the bits, then silence. */
    static short[] readerSignal(byte[] frame, double bit) {
        Pulses p = new Pulses();
        // The preamble is 64 half pulses, then one half and one full pulse before the data.
        for (int i = 0; i < 64; i++) p.pulse(bit / 2); // preamble
        p.pulse(bit / 2);
        p.pulse(bit);
        // The line starts as if a 1 had just been sent.
        int previous = 1;
        for (int i = 0; i < frame.length * 8 + 16; i++) {
            // MSB first. The 16 extra bits repeat the last bit as a tail.
            int b = i < frame.length * 8 ? (frame[i / 8] >> (7 - i % 8)) & 1 : previous;
            if (b == previous) {
                p.pulse(bit / 2);
                p.pulse(bit / 2);
            } else {
                p.pulse(bit);
            }
            previous = b;
        }
        // Pre-flipping cancels pulse()'s own flip, so the tail holds the last level for ten bit
        // times with no new edge.
        p.level = -p.level;
        p.pulse(bit * 10);
        return Arrays.copyOf(p.samples, p.count);
    }

    private static class Pulses {
        short[] samples = new short[256];
        /**
         * Starts negative, so the first pulse is +20000.
         */
        int count, level = -20000;
        double time;

        void pulse(double width) {
            level = -level;
            // Ends are rounded from the running fractional time, so 44100 / 4000 = 11.025 samples
            // per bit does not drift.
            for (int end = (int) Math.round(time + width); count < end; count++) {
                if (count == samples.length) samples = Arrays.copyOf(samples, count * 2);
                samples[count] = (short) level;
            }
            time += width;
        }
    }

    private static byte[] decode(short[] signal, int bitRate) {
        SignalDecoder decoder = new SignalDecoder(NoiseMode.SILENCE, bitRate, 44100, GainMode.NORMAL, 0);
        for (short s : signal) {
            // Stops at the first full frame; no frame gives null.
            if (decoder.processSample(s)) return decoder.getDecodedBytes();
        }
        return null;
    }

    @Test
    public void framesDecodeAtEachReaderBitRate() {
        byte[] frame = HexUtil.frame((byte) 0x09, (byte) 0, new byte[] { 0x00, 0x0C, (byte) 0xFF, (byte) 0xFF, 0x01, 0x00, 0x03, 0x21, 0x00, 0x00, 0x40, 0x67 });
        // 22.05, 11.025 and exactly 6 samples per bit.
        for (int rate : new int[] { 2000, 4000, 7350 }) {
            byte[] decoded = decode(readerSignal(frame, 44100.0 / rate), rate);
            assertNotNull("no frame at " + rate, decoded);
            // The decoder may return bytes past the frame, so only the frame's length is compared.
            assertArrayEquals("at " + rate, frame, Arrays.copyOf(decoded, frame.length));
        }
    }

    @Test
    public void playedCommandDemodulatesToItsFrame() {
        byte[] frame = HexUtil.frame((byte) 0x7A, (byte) 0, new byte[] { 0x10, (byte) 0xAA, 0x00 });
        byte[] audio = HexUtil.modulate(frame);
        StringBuilder bits = new StringBuilder();
        char bit = '0';
        // Each bit is 4 stereo samples = 8 bytes and starts at 0x80. Decoding stops at the first
        // group that does not.
        for (int i = 0; i + 8 <= audio.length && audio[i] == (byte) 0x80; i += 8) {
            // audio[i + 4] is the third sample of the left channel.
            if (audio[i + 4] != (byte) 0x80) bit = bit == '0' ? '1' : '0'; // a half cycle: the bit changed
            bits.append(bit);
        }
        String data = bits.substring(bits.indexOf("1") + 1); // after the leading zeros and the 01 start byte
        byte[] decoded = new byte[frame.length];
        // Eight bits per byte, MSB first.
        for (int i = 0; i < decoded.length; i++) decoded[i] = (byte) Integer.parseInt(data.substring(8 * i, 8 * i + 8), 2);
        assertArrayEquals(frame, decoded);
    }
}
