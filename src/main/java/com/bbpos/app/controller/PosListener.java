package com.bbpos.app.controller;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Listener of the POS board driver (libpos): reports its state to the controller. Also holds the
 * TLV reader of the newer protocol, which the controller and the channel share.
 */
final class PosListener {
    private final BBDeviceController controller;

    PosListener(BBDeviceController controller) {
        this.controller = controller;
    }

    /** The board is powered and polling: the serial mode is up. */
    void onReady() {
        controller.onPosReady();
    }

    void onFailed() {
        controller.notifyError(BBDeviceController.ErrorCode.FAIL_TO_START_SERIAL);
    }

    /** One TLV item; value is null when a looked-up tag is absent. */
    static final class Tlv {
        final String tag;
        final String value;

        Tlv(String tag, String value) {
            this.tag = tag;
            this.value = value;
        }
    }

    /**
     * Splits hex text into TLV items, in order. A tag whose first byte has the low five bits set goes
     * on while its bytes have the top bit set; the length is BER. Parsing stops at the first item
     * that runs past the end.
     */
    static List<Tlv> parseTlv(String hex) {
        List<Tlv> list = new ArrayList<>();
        if (hex == null) {
            return list;
        }
        byte[] data = HexUtil.hexToBytes(hex);
        int i = 0;
        while (i < data.length) {
            int start = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while (i < data.length && (data[i] & 0x80) != 0) {
                    i++;
                }
                i++;
            }
            if (i >= data.length) {
                break;
            }
            String tag = hex.substring(start * 2, i * 2).toUpperCase();
            int length = data[i++] & 0xFF;
            if (length > 0x80) {
                int n = length - 0x80;
                length = 0;
                for (int k = 0; k < n && i < data.length; k++) {
                    length = length << 8 | (data[i++] & 0xFF);
                }
            }
            if (i + length > data.length) {
                break;
            }
            list.add(new Tlv(tag, hex.substring(i * 2, (i + length) * 2).toUpperCase()));
            i += length;
        }
        return list;
    }

    /** The first item with the tag, or an item with a null value. */
    static Tlv findTlv(List<Tlv> list, String tag) {
        for (Tlv t : list) {
            if (t.tag.equalsIgnoreCase(tag)) {
                return t;
            }
        }
        return new Tlv(tag, null);
    }

    /** Tag to value, tags in upper case; a repeated tag keeps its last value. */
    static Hashtable<String, String> parseTable(String hex) {
        Hashtable<String, String> table = new Hashtable<>();
        for (Tlv t : parseTlv(hex)) {
            table.put(t.tag, t.value);
        }
        return table;
    }
}
