package com.bbpos.command;

import java.io.IOException;
import java.io.PipedInputStream;

/** The reading end of a Bluetooth LE link's input: what the reader notified, in order. */
public class Transaction extends PipedInputStream {
    public Transaction(StreamBuffer source) throws IOException {
        // The pipe holds 4096 bytes. When it is full, the GATT writer blocks until the link reads.
        super(source, 4096);
    }
}
