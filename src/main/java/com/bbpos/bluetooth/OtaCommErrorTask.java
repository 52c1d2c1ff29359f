/*
 * Runnable that reports "Communication error" through internalFunction1(true, …) on the instance
 * returned by BBDeviceOTAController.getInstance(null, null); any Throwable is swallowed.
 */
package com.bbpos.bluetooth;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

final class OtaCommErrorTask implements Runnable {
    OtaCommErrorTask(WisePadController controller) {
    }

    @Override
    public final void run() {
        try {
            BBDeviceOTAController otaController = BBDeviceOTAController.getInstance(null, null);
            otaController.internalFunction1(true, "Communication error");
        } catch (Throwable e) {
            ;
        }

    }
}
