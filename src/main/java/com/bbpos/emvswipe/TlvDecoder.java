package com.bbpos.emvswipe;

import java.util.Hashtable;
import java.util.Map;

/**
 * EmvSwipeController.decodeTlv: LengthEncoder.decode's items keyed by the lower-case tag, and the
 * reader's own items under the names its callers read: "maskedPAN" (DF8101, masked digits as 'f') and
 * "onlineMessageKsn" (DF8102, the KSN of the online message).
 */
final class TlvDecoder {
    private TlvDecoder() {
    }

    /**
     * Only the two named keys keep their case. A tag such as "9F02" comes out as "9f02". Only the
     * maskedPAN value is lower-cased, so 'F' masking comes out as 'f'.
     */
    static Hashtable<String, String> decode(String tlv) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        for (Map.Entry<String, String> item : LengthEncoder.decode(tlv).entrySet()) {
            String key = item.getKey();
            boolean named = key.equals("maskedPAN") || key.equals("onlineMessageKsn");
            table.put(named ? key : key.toLowerCase(), key.equals("maskedPAN") ? item.getValue().toLowerCase() : item.getValue());
        }
        return table;
    }
}
