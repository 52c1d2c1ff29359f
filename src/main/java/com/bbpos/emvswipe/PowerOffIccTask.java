/*
 * Powers off once the firmware version request succeeds: in USB mode by calling resetDevice on the
 * EMV controller, otherwise by sending command 40 with a single COMMAND_HEADER byte. A refused
 * send reports DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

final class PowerOffIccTask implements Runnable {
    private EmvSwipeDriver controller;

    PowerOffIccTask(EmvSwipeDriver controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if(!controller.requestFirmwareVersion()) {
            return;
        }
        // A failed firmware version request returns before the power-off is sent.
        if (EmvSwipeDriver.usbMode) {
            EmvSwipeDriver.emvController.resetDevice();
        }
        else {
            EmvSwipeDriver.responseHandler.reset();

            byte[] command = new byte[] {
                    Constants.COMMAND_HEADER
            };
            if(!controller.sendCommand(new DeviceCommand((byte) 40, command))) {
                controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
            }
        }
    }
}
