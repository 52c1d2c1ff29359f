package com.bbpos.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

/** BER-TLV decoding of the legacy reader's replies. */
public class TransactionParamsTest {

    @Test
    public void decodesMultiByteTagsConstructedItemsAndLongLengths() {
        StringBuilder longValue = new StringBuilder();
        for (int i = 0; i < 130; i++) {
            longValue.append("AB");
        }
        // FF8242 (constructed) { DF824A 05 A000000003, 9F22 01 09 }, 5A 08 ..., DF826E 81 82 <130 bytes>
        String tlv = "FF82420D" + "DF824A05A000000003" + "9F220109" + "5A084761739001010010" + "DF826E8182" + longValue;
        // The 0D after FF8242 is 13 bytes: the 9-byte DF824A item plus the 4-byte 9F22 item. The
        // 8182 before the last value is the long form: 130 bytes, 260 hex digits.
        List<NamedItem> items = TransactionParams.parseTags(tlv);
        // Only top-level items count here: FF8242, 5A and DF826E.
        assertEquals(3, items.size());
        assertEquals(2, items.get(0).items.size());
        // Lookup ignores case and reaches into the constructed item.
        assertEquals("A000000003", TransactionParams.findTag(items, "df824a").description);
        assertEquals("4761739001010010", TransactionParams.findTagValue(items, "5A").description);
        assertEquals(260, TransactionParams.findTag(items, "DF826E").description.length());
        assertNull(TransactionParams.findTagValue(items, "9F02"));
        // findTag gives an item with a null description for an absent tag, where findTagValue
        // gives null.
        assertNull(TransactionParams.findTag(items, "9F02").description);
        Hashtable<String, String> all = TransactionParams.parseTlv(tlv);
        assertEquals("09", all.get("9F22"));
        // parseTlv lists the nested 9F22; parseTlvTable does not.
        assertNull(TransactionParams.parseTlvTable(tlv).get("9F22"));
    }

    /** A whole amount given as a Double, in a currency without decimals (yen), is a valid amount. */
    @Test
    public void wholeDoubleAmountInAZeroDecimalCurrencyIsEncoded() {
        String tlv = TlvUtils.buildAmountTlv(Double.valueOf(1000), null, "392", TransactionType.GOODS);
        assertEquals("000000001000", TransactionParams.parseTlv(tlv).get("9F02"));
    }

    @Test
    public void dropsATruncatedTail() {
        List<NamedItem> items = TransactionParams.parseTags("5A02ABCD" + "9F0206000000");
        assertEquals(1, items.size());
        // The 9F02 item promises 6 bytes but has 3, so it is dropped; value holds the kept item's
        // length as decimal text.
        assertEquals("2", items.get(0).value);
        // a length of more than three length bytes is not a TLV: nothing is decoded from it
        assertEquals(0, TransactionParams.parseTags("5A88FFFFFFFFFFFFFFFF00").size());
    }
}
