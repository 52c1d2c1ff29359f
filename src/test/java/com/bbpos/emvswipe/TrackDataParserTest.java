/*
 * Builds 0x54 swipe blocks byte by byte and checks what TrackDataParser.decode reports for each.
 * In these tests, flag bit 7 adds the PAN, bit 6 the expiry, bit 4 the KSN, bit 3 the service code
 * and bit 1 encrypted track 2. A field whose bit is clear takes no bytes and comes back as an
 * empty string.
 */
package com.bbpos.emvswipe;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import org.junit.Test;

/** The 0x54 swipe block: a flags byte says which fields follow, in a fixed order. */
public class TrackDataParserTest {
    private static final byte[] KSN = {(byte) 0xFF, (byte) 0xFF, (byte) 0x98, 0x76, 0x54, 0x32, 0x10, (byte) 0xE0, 0x00, 0x01};

    /**
     * The block starts with format ID 0x54, a zero byte and the flags byte; the fields follow in
     * the given order with nothing between them.
     */
    private static Hashtable<String, String> parse(int flags, byte[]... fields) {
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        block.write(0x54);
        block.write(0x00);
        block.write(flags);
        for (byte[] field : fields) {
            block.write(field, 0, field.length);
        }
        return TrackDataParser.decode(block.toByteArray());
    }

    @Test
    public void swipeWithPanExpiryKsnServiceCodeAndTrack2() {
        byte[] encTrack2 = new byte[24];
        encTrack2[23] = 0x5C;
        // 0xDA sets bits 7, 6, 4, 3 and 1. The PAN field is a digit count (16) and then the first
        // six and last four digits as BCD; the parser fills the middle with X.
        Hashtable<String, String> data = parse(0xDA, new byte[] {16, 0x47, 0x61, 0x73, 0x01, 0x19}, new byte[] {0x25, 0x12}, KSN,
                new byte[] {0x02, 0x01}, encTrack2);
        assertEquals("54", data.get("formatID"));
        assertEquals("476173XXXXXX0119", data.get("maskedPAN"));
        assertEquals("2512", data.get("expiryDate"));
        assertEquals("FFFF9876543210E00001", data.get("ksn"));
        // The two bytes 02 01 give the last three of their four hex digits, 201.
        assertEquals("201", data.get("serviceCode"));
        assertEquals("00000000000000000000000000000000000000000000005C", data.get("encTrack2"));
        // Bit 2 is clear, so track 1 is empty.
        assertEquals("", data.get("encTrack1"));
    }

    @Test
    public void absentFieldsShiftTheRestForward() {
        // 0x18 sets only bits 4 and 3, so the KSN starts right after the flags byte, and 06 20
        // gives service code 620.
        Hashtable<String, String> data = parse(0x18, KSN, new byte[] {0x06, 0x20});
        assertEquals("", data.get("maskedPAN"));
        assertEquals("", data.get("expiryDate"));
        assertEquals("FFFF9876543210E00001", data.get("ksn"));
        assertEquals("620", data.get("serviceCode"));
    }
}
