package com.bbpos.wisepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;

import org.junit.Test;

/** Reader-to-phone audio: a bit is a full pulse when it differs from the one before, two half pulses when equal. */
public class SignalDecoderTest {
    /** The reader's signal for one frame: preamble, a half and a full pulse, the bits, then silence. */
    static short[] readerSignal(byte[] frame, double bit) {
        Pulses p = new Pulses();
        for (int i = 0; i < 64; i++) p.pulse(bit / 2); // preamble
        p.pulse(bit / 2);
        p.pulse(bit);
        int previous = 1;
        for (int i = 0; i < frame.length * 8 + 16; i++) {
            int b = i < frame.length * 8 ? (frame[i / 8] >> (7 - i % 8)) & 1 : previous;
            if (b == previous) {
                p.pulse(bit / 2);
                p.pulse(bit / 2);
            } else {
                p.pulse(bit);
            }
            previous = b;
        }
        p.level = -p.level;
        p.pulse(bit * 10);
        return Arrays.copyOf(p.samples, p.count);
    }

    private static class Pulses {
        short[] samples = new short[256];
        int count, level = -20000;
        double time;

        void pulse(double width) {
            level = -level;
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
            if (decoder.processSample(s)) return decoder.getDecodedBytes();
        }
        return null;
    }

    @Test
    public void framesDecodeAtEachReaderBitRate() {
        byte[] frame = HexUtil.frame((byte) 0x09, (byte) 0, new byte[] { 0x00, 0x0C, (byte) 0xFF, (byte) 0xFF, 0x01, 0x00, 0x03, 0x21, 0x00, 0x00, 0x40, 0x67 });
        for (int rate : new int[] { 2000, 4000, 7350 }) {
            byte[] decoded = decode(readerSignal(frame, 44100.0 / rate), rate);
            assertNotNull("no frame at " + rate, decoded);
            assertArrayEquals("at " + rate, frame, Arrays.copyOf(decoded, frame.length));
        }
    }
}
