package com.bbpos.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bbpos.task.Checksum;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The legacy protocol's packets as the host writes them: frame, check byte, escaping, session encryption. */
@RunWith(RobolectricTestRunner.class)
public class CommandPacketTest {

    @After
    public void clearSessionKey() {
        Command.sessionKeySet = false;
        Command.sessionKeyBytes = null;
    }

    @Test
    public void packetCarriesLengthAndCheckByteAndIsEscapedForBluetooth() {
        byte[] packet = new Command((byte) 0x86, new byte[] {0x01, (byte) 0xAA}).encrypt();
        assertArrayEquals(new byte[] {(byte) 0x86, 0, 0, 2, 0x01, (byte) 0xAA}, Arrays.copyOf(packet, 6));
        assertEquals(Checksum.compute(Arrays.copyOf(packet, 6)), packet[6]);
        byte[] wrapped = new Command((byte) 0x86, new byte[] {0x01, (byte) 0xAA}).decrypt();
        assertEquals((byte) 0xAA, wrapped[0]);
        assertEquals((byte) 0xBB, wrapped[wrapped.length - 1]);
        assertArrayEquals(new byte[] {(byte) 0xCC, (byte) 0xAA}, Arrays.copyOfRange(wrapped, 6, 8));
        // short status packet F1 code status crc
        byte[] status = ByteUtil.encrypt((byte) 0x7A, (byte) 0xF1);
        assertArrayEquals(new byte[] {(byte) 0xF1, 0x7A, (byte) 0xF1, Checksum.compute(new byte[] {(byte) 0xF1, 0x7A, (byte) 0xF1})}, status);
    }

    @Test
    public void withASessionKeyTheValueIsEncryptedAndDecryptsToItselfAndItsPadCount() {
        Command.sessionKeySet = true;
        Command.sessionKeyBytes = ByteUtil.hexToBytes("0123456789ABCDEFFEDCBA9876543210");
        byte[] data = {1, 2, 3, 4, 5};
        byte[] packet = new Command((byte) 0x12, data).encrypt();
        assertEquals(0x40, packet[1] & 0x40);
        int length = ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF);
        assertEquals(8, length);
        byte[] plain = TripleDesUtil.decryptBlock(Arrays.copyOfRange(packet, 4, 4 + length), Command.sessionKeyBytes);
        // as the link reads it: the last byte counts the padding before it
        assertArrayEquals(data, Arrays.copyOf(plain, plain.length - plain[plain.length - 1] - 1));
    }
}
