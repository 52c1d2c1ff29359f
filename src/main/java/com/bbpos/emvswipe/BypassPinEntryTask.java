package com.bbpos.emvswipe;

final class BypassPinEntryTask implements Runnable {
    private EmvSwipeDriver controller;

    BypassPinEntryTask(EmvSwipeDriver controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        // Sends nothing when the firmware version request fails.
        if (!controller.requestFirmwareVersion()) { return; }
        // In USB mode the bypass becomes a cancel of the current operation on emvController.
        if (EmvSwipeDriver.usbMode) {
            EmvSwipeDriver.emvController.cancelOperation();
        } else {
            // The single byte 0xFE is the whole payload of this non-USB bypass command.
            if(!EmvSwipeDriver.sendCommand(new DeviceCommand((byte) 10,
                    new byte[]{(byte) 0xFE}))) {
                // A refused send is reported as DEVICE_BUSY with an empty message.
                controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
            }
        }
    }
}
