package com.bbpos.bluetooth;

import java.util.Hashtable;

/** The card data block of a check-card reply, decoded by the one track-data parser of the readers. */
final class TrackDataParser {
    private final Hashtable<String, String> decoded;

    TrackDataParser(ResponseParser parser, byte[] data) {
        // Decoded once here; getDecodedData hands back this same table on every call.
        decoded = com.bbpos.emvswipe.TrackDataParser.decode(data);
    }

    final Hashtable<String, String> getDecodedData() {
        return decoded;
    }
}
