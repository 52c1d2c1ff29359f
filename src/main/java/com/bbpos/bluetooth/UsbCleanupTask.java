package com.bbpos.bluetooth;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

/**
 * Tells the OTA controller singleton that the USB link has ended.
 */
final class UsbCleanupTask implements Runnable {
    UsbCleanupTask(WisePadController controller) {
    }

    @Override
    public final void run() {
        try {
            BBDeviceOTAController otaController = BBDeviceOTAController.getInstance(null, null);
            otaController.internalFunction1(true, "USB disconnected");
        } catch (Throwable e) {
            // Failures are swallowed, so reporting the USB disconnect never throws into the thread
            // running this task.
            ;
        }

    }
}
