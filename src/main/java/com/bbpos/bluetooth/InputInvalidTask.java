package com.bbpos.bluetooth;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

/**
 * Reports an invalid input to the OTA controller singleton.
 */
final class InputInvalidTask implements Runnable {
    InputInvalidTask(WisePadController controller) {
    }

    @Override
    public final void run() {
        try {
            BBDeviceOTAController otaController = BBDeviceOTAController.getInstance(null, null);
            otaController.internalFunction1(true, "Input invalid");
        } catch (Throwable e) {
            ;
        }

    }
}
