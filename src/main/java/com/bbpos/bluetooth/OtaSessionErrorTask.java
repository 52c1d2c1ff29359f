/*
 * Runnable that reports "Session not initialized" through internalFunction1(true, …) on the
 * instance from BBDeviceOTAController.getInstance(null, null); any Throwable is swallowed.
 */
package com.bbpos.bluetooth;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

final class OtaSessionErrorTask implements Runnable {
    OtaSessionErrorTask(WisePadController controller) {
    }

    @Override
    public final void run() {
        try {
            BBDeviceOTAController otaController = BBDeviceOTAController.getInstance(null, null);
            otaController.internalFunction1(true, "Session not initialized");
        } catch (Throwable e) {
            ;
        }

    }
}
