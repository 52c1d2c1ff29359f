package com.bbpos.bluetooth;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * BER-TLV decoding for the reader's replies (NamedItem: label = tag, value = length in hex,
 * description = value, items = the children of a constructed tag), and a CAPK entry of such a
 * reply (scheme id and key index).
 */
final class TransactionParams {
    String schemeId;
    String capkIndex;
    String countryCode;
    String terminalType;

    /** Decodes a hex TLV string into its top-level items; a malformed tail is dropped. */
    static List<NamedItem> parseTags(String hex) {
        List<NamedItem> items = new ArrayList<NamedItem>();
        byte[] b = fromHex(hex);
        int i = 0;
        while (i < b.length) {
            int start = i;
            boolean constructed = (b[i] & 0x20) != 0;
            // Low five bits all set mean a multi-byte tag: bytes with bit 8 set continue it and
            // the first without ends it, e.g. 9F 02.
            if ((b[i++] & 0x1F) == 0x1F) {
                while (i < b.length && (b[i] & 0x80) != 0) {
                    i++;
                }
                i++;
            }
            // A tag with no length byte after it ends the parse.
            if (i >= b.length) {
                break;
            }
            String tag = toHex(copy(b, start, i));
            int length = b[i] & 0xFF;
            i++;
            // Long form: 0x81 to 0x83 give the count of length bytes that follow, e.g. 82 01 00
            // means 256.
            if (length > 0x80) {
                int n = length & 0x7F;
                // More than three length bytes ends the parse, which keeps the length well inside
                // int range.
                if (n > 3) {
                    break;
                }
                length = 0;
                for (int k = 0; k < n && i < b.length; k++) {
                    length = (length << 8) | (b[i++] & 0xFF);
                }
            }
            // A value running past the end drops that item and everything after it.
            if (i + length > b.length) {
                break;
            }
            NamedItem item = new NamedItem();
            item.label = tag;
            // The length in hex without padding, e.g. 256 gives "100".
            item.value = Integer.toHexString(length).toUpperCase();
            item.description = toHex(copy(b, i, i + length));
            if (constructed) {
                // Recursing on the value's hex turns nested constructed tags into nested items.
                item.items = parseTags(item.description);
            }
            items.add(item);
            i += length;
        }
        return items;
    }

    /** The first item with the tag, searching constructed items too; an empty item when absent. */
    static NamedItem findTag(List<NamedItem> items, String tag) {
        NamedItem found = findTagValue(items, tag);
        // Never null, so callers can use the result without a check.
        return found != null ? found : new NamedItem();
    }

    /** The first item with the tag, searching constructed items too, or null. */
    static NamedItem findTagValue(List<NamedItem> items, String tag) {
        for (NamedItem item : items) {
            if (item.label.equalsIgnoreCase(tag)) {
                return item;
            }
            if (item.items != null) {
                NamedItem inner = findTagValue(item.items, tag);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** Tag to value of the top-level items, tags upper case. */
    static Hashtable<String, String> parseTlvTable(String hex) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        for (NamedItem item : parseTags(hex)) {
            // Keys are upper-cased, so a repeated tag keeps only its last value.
            table.put(item.label.toUpperCase(), item.description);
        }
        return table;
    }

    /** Tag to value of every item, the children of constructed tags included. */
    static Hashtable<String, String> parseTlv(String hex) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        addAll(table, parseTags(hex));
        return table;
    }

    private static void addAll(Hashtable<String, String> table, List<NamedItem> items) {
        for (NamedItem item : items) {
            // A child is added after its parent, so a child tag equal to an outer one overwrites
            // it.
            table.put(item.label.toUpperCase(), item.description);
            if (item.items != null) {
                addAll(table, item.items);
            }
        }
    }

    private static byte[] fromHex(String hex) {
        // A null string gives no bytes, and an odd trailing digit is ignored.
        byte[] out = new byte[hex == null ? 0 : hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // A non-hex pair makes parseInt throw NumberFormatException.
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    private static byte[] copy(byte[] b, int from, int to) {
        byte[] out = new byte[to - from];
        System.arraycopy(b, from, out, 0, out.length);
        return out;
    }
}
