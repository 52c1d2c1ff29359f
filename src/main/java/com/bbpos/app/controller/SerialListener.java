package com.bbpos.app.controller;

import java.io.InputStream;
import java.io.OutputStream;

/** Listener of the serial port driver: an opened port becomes the controller's serial link. */
final class SerialListener {
    private final BBDeviceController controller;

    SerialListener(BBDeviceController controller) {
        this.controller = controller;
    }

    void onOpened(InputStream in, OutputStream out) {
        controller.startSerial(in, out);
    }

    void onFailed() {
        controller.notifyError(BBDeviceController.ErrorCode.FAIL_TO_START_SERIAL);
    }
}
