/*
 * Runnable that passes its fixed firmware message through internalFunction1(true, …) on the
 * instance from BBDeviceOTAController.getInstance(null, null); any Throwable is swallowed.
 */
package com.bbpos.bluetooth;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

final class OtaFirmwareErrorTask implements Runnable {
    OtaFirmwareErrorTask(WisePadController controller) {
    }

    @Override
    public final void run() {
        try {
            BBDeviceOTAController otaController = BBDeviceOTAController.getInstance(null, null);
            otaController.internalFunction1(true, "Fimware not supported");
        } catch (Throwable e) {
            ;
        }

    }
}
