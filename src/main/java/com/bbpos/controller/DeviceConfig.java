package com.bbpos.controller;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * The receive side of a Bluetooth 4.0 link: the host app's GATT callback hands each notification of
 * the reader's characteristic to {@link #onNotify}, and the controller reads them in order from this
 * stream.
 */
public class DeviceConfig extends PipedInputStream {
    private final PipedOutputStream sink = new PipedOutputStream();

    public DeviceConfig() {
        // The pipe holds 4096 bytes. A notification that does not fit blocks onNotify until the
        // controller reads enough of it.
        super(4096);
        try {
            sink.connect(this);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Queues the bytes of one characteristic notification. */
    public void onNotify(byte[] value) {
        try {
            // A failed write or flush is only printed, so that notification's bytes are lost from
            // the stream.
            sink.write(value);
            sink.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
