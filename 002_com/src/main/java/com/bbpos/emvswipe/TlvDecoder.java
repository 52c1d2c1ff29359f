package com.bbpos.emvswipe;

import java.util.Hashtable;

/**
 * EmvSwipeController.decodeTlv: the top-level items keyed by the lower-case tag, plus the reader's
 * own items under the names its callers read: "maskedPAN" (DF8101, masked digits as 'f') and
 * "onlineMessageKsn" (DF8102, the KSN of the online message).
 */
final class TlvDecoder {
    private TlvDecoder() {
    }

    static Hashtable<String, String> decode(String tlv) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        for (TlvNode node : LengthEncoder.parseTlv(tlv)) {
            table.put(node.tag.toLowerCase(), node.value);
        }
        if (table.containsKey("df8101")) {
            table.put("maskedPAN", table.get("df8101").toLowerCase());
        }
        if (table.containsKey("df8102")) {
            table.put("onlineMessageKsn", table.get("df8102"));
        }
        return table;
    }
}
