/*
 * Checks LengthEncoder's TLV handling in three steps. First, how wide the length field grows with
 * the value size. Next, a parse of a top-level list whose second item nests constructed entries,
 * with a child long enough to need a two-byte length, plus tag searches that reach into children
 * and ignore case. Last, what decode keeps when its hex input is cut off mid-item.
 */
package com.bbpos.emvswipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;
import java.util.List;
import org.junit.Test;

public class TlvTest {
    @Test
    public void lengthFieldGrowsPast127And255() {
        // Lengths up to 127 fit in one byte; 128 to 255 take the prefix 81 and one byte; 300 is
        // 0x012C, so it takes 82 and two bytes.
        assertEquals("05", LengthEncoder.encode(5));
        assertEquals("7F", LengthEncoder.encode(127));
        assertEquals("8180", LengthEncoder.encode(128));
        assertEquals("81FF", LengthEncoder.encode(255));
        assertEquals("82012C", LengthEncoder.encode(300));
    }

    @Test
    public void multiByteTagsLongLengthsAndNesting() {
        StringBuilder modulus = new StringBuilder();
        // 144 copies of AB make a 144-byte value, past 127, so its length field must be 8190, as
        // the later check on the third child shows.
        for (int i = 0; i < 144; i++) {
            modulus.append("AB");
        }
        String capk = "DF824A" + LengthEncoder.encode(2) + "0001" + "9F22" + LengthEncoder.encode(1) + "92"
                + "DF824E" + LengthEncoder.encode(144) + modulus;
        // Lengths count bytes, so the hex string's length is halved.
        String entry = "FF8242" + LengthEncoder.encode(capk.length() / 2) + capk;
        String list = "FF8241" + LengthEncoder.encode(entry.length() / 2) + entry;
        // 9F02 06 and its six bytes are the first top-level item; the FF8241 list is the second.
        List<TlvNode> nodes = LengthEncoder.parseTlv("9F0206000000001250" + list);
        assertEquals(2, nodes.size());
        assertEquals("9F02", nodes.get(0).tag);
        assertEquals("000000001250", nodes.get(0).value);
        TlvNode inner = nodes.get(1).children.get(0);
        assertEquals("FF8242", inner.tag);
        assertEquals("8190", inner.children.get(2).length);
        // The lower-case tag still finds DF824E, two levels down inside the list.
        assertEquals(modulus.toString(), LengthEncoder.findTag(nodes, "df824e").value);
        assertEquals("92", LengthEncoder.findTag(nodes, "9F22").value);
        assertNull(LengthEncoder.findTag(nodes, "DF824F"));
    }

    @Test
    public void decodeKeepsWholeItemsOfCutInput() {
        // 5A 08 and its eight bytes are whole; 9F02 claims six bytes but only three follow, so
        // that item is dropped and one entry remains.
        Hashtable<String, String> table = LengthEncoder.decode("5A0847617300000001199F0206000000");
        assertEquals("4761730000000119", table.get("5A"));
        assertEquals(1, table.size());
        assertEquals(0, LengthEncoder.decode("").size());
    }
}
