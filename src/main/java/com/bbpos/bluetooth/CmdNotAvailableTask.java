package com.bbpos.bluetooth;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

/**
 * Reports a command the reader does not offer to the OTA controller singleton.
 */
final class CmdNotAvailableTask implements Runnable {
    CmdNotAvailableTask(WisePadController controller) {
    }

    @Override
    public final void run() {
        try {
            BBDeviceOTAController otaController = BBDeviceOTAController.getInstance(null, null);
            otaController.internalFunction1(true, "Command not available");
        } catch (Throwable e) {
            ;
        }

    }
}
