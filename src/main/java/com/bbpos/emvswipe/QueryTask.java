/*
 * Requests the firmware version, then starts a firmware check on the device controller in USB
 * mode, or reports CMD_NOT_AVAILABLE with an empty message otherwise.
 */
package com.bbpos.emvswipe;

final class QueryTask implements Runnable {
    private EmvSwipeDriver controller;

    QueryTask(EmvSwipeDriver controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // Returns without any error when the firmware version request fails.
        if (!controller.requestFirmwareVersion()) { return; }
        // StartSessionTask sets usbMode to true and creates emvController.
        if (EmvSwipeDriver.usbMode) {
            EmvSwipeDriver.emvController.startFirmwareCheck();
        } else {
            controller.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
        }
    }
}
