package com.bbpos.emvswipe;

/**
 * Cancels the card check through the USB controller or with a header-only command 126; a failed firmware version
 * request ends it silently.
 */
final class CancelCheckCardTask implements Runnable {
    private EmvSwipeDriver controller;

    CancelCheckCardTask(EmvSwipeDriver controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if(!controller.requestFirmwareVersion()) {
            return;
        }
        // Mode is read from a static flag on every run, so it follows the current connection.
        if (EmvSwipeDriver.usbMode) {
            EmvSwipeDriver.emvController.abortTransaction();
        }
        else {
            EmvSwipeDriver.responseHandler.reset();

            byte[] command = new byte[] {
                    Constants.COMMAND_HEADER
            };
            if(!controller.sendCommand(new DeviceCommand((byte) 126, command))) {
                controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
            }
        }
    }
}
