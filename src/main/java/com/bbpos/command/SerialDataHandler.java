package com.bbpos.command;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/** Hands an opened serial connection to the facade, which runs the link on its streams. */
final class SerialDataHandler {
    private final BBDeviceController owner;

    SerialDataHandler(BBDeviceController owner) {
        this.owner = owner;
    }

    final void onOpened(InputStream in, OutputStream out) {
        owner.connectSerialStreams(in, out);
    }

    final void onFailed() {
        owner.reportErrorCode(BBDeviceController.ErrorCode.FAIL_TO_START_SERIAL, "");
    }

    /** Tag to value of a TLV hex string. */
    static Hashtable parseTable(String tlv) {
        // The hex string is decoded to bytes before the tags are read, so it must hold whole
        // bytes.
        return AudioRouting.parseTlv(ByteUtil.hexToBytes(tlv));
    }
}
