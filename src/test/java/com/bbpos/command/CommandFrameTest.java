/*
 * Checks the framing helpers with no link at all: ProtocolFrame serialization and parsing,
 * CommandCode's chunking, link frames, acknowledgements and frameLength, and ByteUtil's TLV field
 * encoders. Each test builds bytes and compares them with hand-written hex or with
 * Checksum.compute.
 */
package com.bbpos.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bbpos.task.Checksum;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The newer protocol's message and link frames, the TLV fields of requests. */
public class CommandFrameTest {

    @Test
    public void messageRoundTripsAndEndsWithItsCheckByte() {
        byte[] data = ByteUtil.hexToBytes("DF0A02D3D7");
        byte[] wire = new ProtocolFrame(CommandCode.GET_DEVICE_INFO, (byte) 0, (byte) 3, data).serialize();
        // The five data bytes follow their two-byte length 0005, and the last byte of the wire is
        // a check byte over everything before it.
        assertEquals("1002030005DF0A02D3D7", ByteUtil.bytesToHex(wire).substring(0, 20));
        byte[] body = java.util.Arrays.copyOf(wire, wire.length - 1);
        assertEquals(Checksum.compute(body), wire[wire.length - 1]);
        ProtocolFrame parsed = new ProtocolFrame(wire);
        assertArrayEquals(CommandCode.GET_DEVICE_INFO, parsed.getHeader());
        assertEquals(3, parsed.getMessageId());
        assertArrayEquals(data, parsed.getData());
        // a reader's answer has the odd second code byte: the frame is flagged as a response
        assertTrue(new ProtocolFrame(CommandCode.responseTo(CommandCode.GET_DEVICE_INFO), (byte) 0, (byte) 0, null).isFlagged());
    }

    @Test
    public void longMessageIsChunkedAndEachLinkFrameIsChecked() {
        byte[] message = new byte[250];
        // 250 bytes at 100 per chunk give chunks of 100, 100 and 50 bytes.
        List<byte[]> chunks = CommandCode.split(message, 100);
        assertEquals(3, chunks.size());
        assertEquals(50, chunks.get(2).length);
        byte[] last = CommandCode.linkFrame(CommandCode.FRAME_DATA, true, 3, 2, chunks.get(2));
        assertEquals(0x40, last[0] & 0xFF);        // resend flag, type 0
        assertEquals(0x22, last[1] & 0xFF);        // count-1 = 2, index 2
        assertEquals(50, last[3]);
        // frameLength returns the full length (4 + 50 + 1 = 55) for a whole valid frame, -1 while
        // bytes are still missing, and 0 once one flipped bit makes the check byte fail.
        assertEquals(last.length, CommandCode.frameLength(last));
        byte[] partial = java.util.Arrays.copyOf(last, 20);
        assertEquals(-1, CommandCode.frameLength(partial));
        last[10] ^= 1;
        assertEquals(0, CommandCode.frameLength(last));
        // acknowledgement: empty frame; "send again from 1" is type 6
        byte[] resendFrom = CommandCode.ackFrame(CommandCode.FRAME_RESEND_FROM, 3, 1);
        // 0x21 holds count 3 minus one in the high nibble and index 1 in the low one, and both
        // length bytes are 0.
        assertArrayEquals(new byte[] {6, 0x21, 0, 0, Checksum.compute(new byte[] {6, 0x21, 0, 0})}, resendFrom);
    }

    @Test
    public void requestFieldsEncodeAsTagLengthValue() {
        // An enum encodes as one byte holding its ordinal (MICROSECONDS is 1) and Integer 300 as
        // the two bytes 012C. ABC encodes as its character bytes, a hex string as the bytes it
        // spells, and any other type gives null.
        assertEquals("DF2001" + "01", ByteUtil.encodeTag(TimeUnit.MICROSECONDS, "DF20"));
        assertEquals("DF3902012C", ByteUtil.encodeTag(Integer.valueOf(300), "DF39"));
        assertEquals("DF2103414243", ByteUtil.encodeTag("ABC", "DF21"));
        assertEquals("CA0412AB34CD", ByteUtil.encodeTag("12ab34cd", "CA"));
        assertNull(ByteUtil.encodeTag(new Object(), "DF21"));
        // Lengths from 0x80 up use the long form: 81 followed by one byte, or 82 followed by two.
        assertEquals("8181", ByteUtil.intToHex(0x81));
        assertEquals("820100", ByteUtil.intToHex(0x100));
        // amount 12.34, no cashback, currency 840, goods
        assertEquals("DF240F" + "000000001234" + "000000000000" + "0840" + "00",
                ByteUtil.encodeAmountField("12.34", null, "840", TimeUnit.NANOSECONDS));
        // An amount with three decimals has no encoding and gives null.
        assertNull(ByteUtil.encodeAmountField("12.345", null, "840", null));
        // 9F and DF open multi-byte tags and 82 continues one, so the string splits into 9F02, 5A
        // and DF8272.
        assertEquals(java.util.Arrays.asList("9F02", "5A", "DF8272"), ByteUtil.parseTagList("9F025ADF8272"));
    }
}
