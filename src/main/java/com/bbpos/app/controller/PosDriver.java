package com.bbpos.app.controller;

import android.content.Context;

/**
 * The terminal's card reader board, powered and polled through the native library libpos (loaded
 * by the controller before any call here).
 */
final class PosDriver {
    private final PosListener listener;

    PosDriver(Context context, PosListener listener) {
        this.listener = listener;
    }

    private static native int status();

    private static native int power(boolean on);

    private static native int setPolling(boolean on);

    private static native int setCommandMode(boolean on);

    private static native int setHeartbeat(boolean on);

    /** 1 when the library and the board are usable. */
    int checkStatus() {
        return status();
    }

    void start() {
        if (power(true) != 1) {
            listener.onFailed();
        }
    }

    void startReader() {
        setCommandMode(false);
    }

    void startPolling() {
        setPolling(true);
    }

    void startCommand() {
        setCommandMode(true);
    }

    void startHeartbeat() {
        if (setHeartbeat(true) == 1) {
            listener.onReady();
        }
    }

    void stop() {
        setHeartbeat(false);
        setPolling(false);
        power(false);
    }
}
