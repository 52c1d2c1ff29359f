package com.bbpos.emvswipe;

/**
 * Runs once on a worker: first waits for the firmware version, then resets through the USB controller or
 * sends a header-only reset command over the serial path.
 */
final class PowerOnIccTask implements Runnable {
    private EmvSwipeDriver controller;

    PowerOnIccTask(EmvSwipeDriver controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        // Gives up quietly when the firmware version request fails; no error is raised here.
        if(!controller.requestFirmwareVersion()) {
            return;
        }
        if (EmvSwipeDriver.usbMode) {
            // USB mode calls startKeyEntry, and this task raises no error on that path.
            EmvSwipeDriver.emvController.startKeyEntry();
        }
        else {
            EmvSwipeDriver.responseHandler.reset();

            // The payload is the single header byte, so command 38 carries one byte.
            byte[] command = new byte[] {
                    Constants.COMMAND_HEADER
            };
            if(!controller.sendCommand(new DeviceCommand((byte) 38, command))) {
                controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
            }
        }
    }
}
