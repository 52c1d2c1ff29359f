package com.bbpos.bluetooth;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

/**
 * Tells the OTA controller singleton that the Bluetooth 2.0 session has ended.
 */
final class SessionResetTask implements Runnable {
    SessionResetTask(WisePadController controller) {
    }

    @Override
    public final void run() {
        try {
            BBDeviceOTAController otaController = BBDeviceOTAController.getInstance(null, null);
            otaController.internalFunction1(true, "Bluetooth 2.0 Disconnected");
        } catch (Throwable e) {
            // Any failure of the OTA controller is swallowed, so reporting the disconnect never
            // throws into the thread running this task.
            ;
        }

    }
}
