package com.bbpos.bluetooth;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

/**
 * Reports an unknown error to the OTA controller singleton.
 */
final class UnknownErrorTask implements Runnable {
    UnknownErrorTask(WisePadController controller) {
    }

    @Override
    public final void run() {
        try {
            BBDeviceOTAController otaController = BBDeviceOTAController.getInstance(null, null);
            otaController.internalFunction1(true, "Unknown error");
        } catch (Throwable e) {
            // A failure of the OTA controller is ignored, so the report never throws into the
            // caller.
            ;
        }

    }
}
