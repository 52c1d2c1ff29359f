package com.bbpos.task;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Known answers of the frame check values. */
public class ChecksumTest {

    @Test
    public void checkValuesMatchKnownAnswers() {
        // CRC-8 (poly 0x07, init 0): the standard check value, and the handover ack AA F1 51 00 1E BB
        assertEquals((byte) 0xF4, Checksum.compute("123456789".getBytes(StandardCharsets.US_ASCII)));
        assertEquals((byte) 0x1E, Checksum.compute(new byte[] {(byte) 0xF1, 0x51, 0x00}));
        assertEquals(0, Checksum.compute(new byte[0]));
        assertEquals((byte) 0x26, Checksum.computeLrc(new byte[] {0x12, 0x34}));
        assertEquals(1, Checksum.computeSum(new byte[] {(byte) 0xFF, 0x02}));
    }
}
