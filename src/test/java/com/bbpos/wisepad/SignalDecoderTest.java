package com.bbpos.wisepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;

import org.junit.Test;

/** Reader-to-phone audio: a bit is a full pulse when it differs from the one before, two half pulses when equal. */
public class SignalDecoderTest {
    private short[] samples = new short[0];
    private int count, level = -20000;
    private double time;

    private void pulse(double width) {
        level = -level;
        int end = (int) Math.round(time + width);
        while (count < end) {
            if (count == samples.length) samples = Arrays.copyOf(samples, count * 2 + 64);
            samples[count++] = (short) level;
        }
        time += width;
    }

    private short[] signal(byte[] frame, double bit) {
        count = 0;
        time = 0;
        for (int i = 0; i < 64; i++) pulse(bit / 2); // preamble
        pulse(bit / 2);
        pulse(bit); // a half then a full pulse start the data
        int previous = 1;
        for (int i = 0; i < frame.length * 8 + 16; i++) {
            int b = i < frame.length * 8 ? (frame[i / 8] >> (7 - i % 8)) & 1 : previous;
            if (b == previous) {
                pulse(bit / 2);
                pulse(bit / 2);
            } else {
                pulse(bit);
            }
            previous = b;
        }
        level = -level;
        pulse(bit * 10); // silence ends the frame
        return Arrays.copyOf(samples, count);
    }

    private byte[] decode(short[] signal, int bitRate) {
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
            byte[] decoded = decode(signal(frame, 44100.0 / rate), rate);
            assertNotNull("no frame at " + rate, decoded);
            assertArrayEquals("at " + rate, frame, Arrays.copyOf(decoded, frame.length));
        }
    }
}
