package com.bbpos.app.controller;

import android.content.Context;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * The terminal's built-in serial port, opened by the native library libserial_port (loaded by the
 * controller before any call here).
 */
final class SerialPortDriver {
    static final String PORT = "/dev/ttyS1";
    static final int BAUD_RATE = 115200;
    private final SerialListener listener;
    private FileDescriptor fd;

    SerialPortDriver(Context context, SerialListener listener) {
        this.listener = listener;
    }

    private static native FileDescriptor open(String path, int baudRate);

    private static native void close(FileDescriptor fd);

    private static native int status();

    /** 1 when the library and the port are usable. */
    int checkStatus() {
        return status();
    }

    void start() {
        fd = open(PORT, BAUD_RATE);
        if (fd == null) {
            listener.onFailed();
            return;
        }
        listener.onOpened(new FileInputStream(fd), new FileOutputStream(fd));
    }

    void stop() {
        if (fd != null) {
            close(fd);
            fd = null;
        }
    }
}
