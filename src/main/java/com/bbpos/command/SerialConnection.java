/*
 * Opens file streams on Config.path and hands them to a SerialDataHandler. open() only closes any
 * earlier streams. startReading opens the input and marks reading, startWriting opens the output,
 * startInput reports failure if reading was never started, and startOutput passes both streams on
 * once both exist.
 */
package com.bbpos.command;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The serial connection to the reader: the port's input and output streams. */
final class SerialConnection {
    private final SerialDataHandler handler;
    private InputStream in;
    private OutputStream out;
    private boolean reading;

    SerialConnection(Context context, SerialDataHandler handler) {
        this.handler = handler;
    }

    /** 1 when the port can be opened. */
    final int checkStatus() {
        return Config.portState();
    }

    final void open() throws IOException {
        // Opening itself happens in startReading and startWriting.
        close();
    }

    final void startReading() throws IOException {
        in = new FileInputStream(Config.path);
        reading = true;
    }

    final void startWriting() throws IOException {
        out = new FileOutputStream(Config.path);
    }

    final void startInput() {
        if (!reading) {
            handler.onFailed();
        }
    }

    /** Both directions are open: the link starts on them. */
    final void startOutput() {
        // If either stream is missing, this does nothing and reports no failure.
        if (in != null && out != null) {
            handler.onOpened(in, out);
        }
    }

    final void stopReading() {
        reading = false;
    }

    /**
     * IOExceptions from closing are ignored, and both fields are cleared regardless, so the next
     * open starts without stale streams.
     */
    final void close() {
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
        }
        in = null;
        out = null;
    }
}
