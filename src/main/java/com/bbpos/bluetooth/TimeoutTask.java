package com.bbpos.bluetooth;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

/**
 * Reports a reader timeout to the OTA controller singleton.
 */
final class TimeoutTask implements Runnable {
    TimeoutTask(WisePadController controller) {
    }

    @Override
    public final void run() {
        try {
            BBDeviceOTAController otaController = BBDeviceOTAController.getInstance(null, null);
            otaController.internalFunction1(true, "Device timeout");
        } catch (Throwable e) {
            // Failures are swallowed, so the timeout report never throws into the thread running
            // this task.
            ;
        }

    }
}
