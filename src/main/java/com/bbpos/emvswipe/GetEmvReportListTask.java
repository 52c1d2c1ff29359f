/*
 * In USB mode the request becomes a call to emvController.stopSleep rather than a device command.
 * Otherwise the response handler is reset and a payload holding only the command header is sent,
 * with DEVICE_BUSY reported when sendCommand returns false.
 */
package com.bbpos.emvswipe;

/**
 * Asks for the EMV report list with command 106; a failed firmware version request ends it
 * silently.
 */
final class GetEmvReportListTask implements Runnable {
    private EmvSwipeDriver controller;

    GetEmvReportListTask(EmvSwipeDriver controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if(!controller.requestFirmwareVersion()) {
            return;
        }
        if (EmvSwipeDriver.usbMode) {
            EmvSwipeDriver.emvController.stopSleep();
        } else {
            EmvSwipeDriver.responseHandler.reset();

            byte[] command = new byte[] {
                    Constants.COMMAND_HEADER
            };
            if(!controller.sendCommand(new DeviceCommand((byte) 106, command))) {
                controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
            }
        }
    }
}
