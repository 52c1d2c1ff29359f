/*
 * Runnable that reports "Invalid Vendor Token" through internalFunction1(true, …) on the OTA
 * controller instance; it has no catch, so exceptions reach the running thread.
 */
package com.bbpos.bluetooth;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

final class OtaInvalidVendorTokenTask implements Runnable {
    OtaInvalidVendorTokenTask(WisePadController controller) {
    }

    @Override
    public final void run() {
        BBDeviceOTAController otaController = BBDeviceOTAController.getInstance(null, null);
        otaController.internalFunction1(true, "Invalid Vendor Token");
    }
}
