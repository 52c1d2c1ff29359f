package com.bbpos.emvswipe;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The TLV codec on hex strings (BER-TLV: a tag whose first byte ends in 1F continues while bit
 * 0x80 of the next byte is set; a length below 0x80 is one byte, longer ones are 81 xx or 82 xx xx).
 */
final class LengthEncoder {
    private LengthEncoder() {
    }

    /**
     * The length field for a value of the given number of bytes, as hex: 5 gives "05", 200 gives
     * "81C8", 300 gives "82012C".
     */
    static String encode(int length) {
        if (length < 0x80) {
            return String.format("%02X", length);
        }
        if (length <= 0xFF) {
            return String.format("81%02X", length);
        }
        // Above 0xFFFF only the low 16 bits are kept, so 70000 encodes as "821170".
        return String.format("82%04X", length & 0xFFFF);
    }

    /**
     * Tag to value of the top-level items; a repeated tag keeps its last value. The reader's own
     * tags for the masked PAN (DF8101, masked digits as F) and the online message's KSN (DF8102)
     * also come under the names callers read, "maskedPAN" and "onlineMessageKsn".
     */
    static Hashtable<String, String> decode(String tlv) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        for (TlvNode node : parseTlv(tlv)) {
            table.put(node.tag, node.value);
        }
        if (table.containsKey("DF8101")) {
            table.put("maskedPAN", table.get("DF8101"));
        }
        if (table.containsKey("DF8102")) {
            table.put("onlineMessageKsn", table.get("DF8102"));
        }
        return table;
    }

    /**
     * The top-level items in order, constructed ones with their children. Parsing stops at the
     * first item that does not fit in the rest of the string, keeping what was read before it.
     */
    static List<TlvNode> parseTlv(String tlv) {
        List<TlvNode> nodes = new ArrayList<TlvNode>();
        // Null gives an empty list, so decode(null) returns an empty table.
        if (tlv == null) {
            return nodes;
        }
        // Upper-casing makes table keys uppercase, so "df8101" still maps to maskedPAN.
        String hex = tlv.toUpperCase();
        int pos = 0;
        // An item needs at least a one-byte tag and a length byte, which is four hex digits. A
        // shorter remainder is dropped.
        while (pos + 4 <= hex.length()) {
            int start = pos;
            // Non-hex text throws NumberFormatException here instead of ending the parse.
            int first = Integer.parseInt(hex.substring(pos, pos + 2), 16);
            pos += 2;
            if ((first & 0x1F) == 0x1F) {
                while (pos + 2 <= hex.length() && (Integer.parseInt(hex.substring(pos, pos + 2), 16) & 0x80) != 0) {
                    pos += 2;
                }
                // The byte without bit 0x80 ends the tag. In DF 81 01, 81 continues and 01 ends
                // it, giving DF8101.
                pos += 2;
            }
            if (pos + 2 > hex.length()) {
                break;
            }
            String tag = hex.substring(start, pos);
            int lengthStart = pos;
            int length = Integer.parseInt(hex.substring(pos, pos + 2), 16);
            pos += 2;
            // 0x80 itself is read as a one-byte length of 128. 81 C8 reads one more byte and gives
            // 200.
            if (length > 0x80) {
                int count = length & 0x7F;
                // At most three length bytes are accepted, so the length always fits in an int.
                if (count > 3 || pos + count * 2 > hex.length()) {
                    break;
                }
                length = Integer.parseInt(hex.substring(pos, pos + count * 2), 16);
                pos += count * 2;
            }
            String lengthField = hex.substring(lengthStart, pos);
            if (pos + length * 2 > hex.length()) {
                break;
            }
            String value = hex.substring(pos, pos + length * 2);
            pos += length * 2;
            // Bit 0x20 of the first tag byte marks a constructed item, whose value is parsed again
            // as nested TLV.
            List<TlvNode> children = (first & 0x20) != 0 ? parseTlv(value) : null;
            nodes.add(new TlvNode(tag, lengthField, value, children));
        }
        return nodes;
    }

    /** The first item with the tag, searched depth first through constructed items, or null. */
    static TlvNode findTag(List<TlvNode> nodes, String tag) {
        for (TlvNode node : nodes) {
            // The match ignores case, so "9f02" finds 9F02.
            if (node.tag.equalsIgnoreCase(tag)) {
                return node;
            }
            if (node.children != null) {
                TlvNode found = findTag(node.children, tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
