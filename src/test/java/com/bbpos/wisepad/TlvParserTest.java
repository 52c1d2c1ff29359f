/*
 * Checks WisePadController's static TLV helpers. decodeTlv flattens nested items into one table
 * keyed by lower-case tag and renames some of the nested tags. viposGetIccData keeps only the
 * online tags, each written back in full. A length that runs past the end of the data is rejected
 * with IllegalArgumentException.
 */
package com.bbpos.wisepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TlvParserTest {
    @Test
    public void decodeTlvReadsMultiByteTagsLongLengthsAndNestedItems() {
        String value130 = "AB".repeat(130);
        Hashtable<String, String> t = WisePadController.decodeTlv(
                "5F2003414243" + "9F2608" + "0102030405060708" + "E1" + "0A" + "C40541234FFFF1" + "C0010A" + "DF8112" + "8182" + value130);
        assertEquals("414243", t.get("5f20"));
        assertEquals("0102030405060708", t.get("9f26"));
        // C4 comes back as maskedPAN with its value lower-cased, while C0, as onlineMessageKsn,
        // keeps its case.
        assertEquals("41234ffff1", t.get("maskedPAN")); // from C4 inside E1, lower case
        assertEquals("0A", t.get("onlineMessageKsn"));
        assertEquals(value130, t.get("df8112"));
        // No 5A item was given, so the key is absent rather than mapped to an empty string.
        assertFalse(t.containsKey("5a"));
    }

    @Test
    public void viposIccDataKeepsOnlyTheOnlineTagsAsSent() {
        // 9F26 and 95 are online tags, 5A is not; each item comes back as tag + length + value
        assertEquals("9F2602AABB" + "950500000000FF",
                WisePadController.viposGetIccData("9F2602AABB" + "5A0412345678" + "950500000000FF"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void lengthPastTheEndIsRejected() {
        // 9F26 claims eight bytes but only two follow.
        WisePadController.decodeTlv("9F2608AABB");
    }
}
