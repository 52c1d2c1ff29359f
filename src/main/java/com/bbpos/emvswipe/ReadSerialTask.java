package com.bbpos.emvswipe;

/**
 * Reads the reader's serial number: over audio frame 0x32, answered by 0x33 [serial number],
 * which comes back as the device information's "serialNumber"; over USB the facade's device
 * information, which holds it.
 */
final class ReadSerialTask implements Runnable {
    private final EmvSwipeDriver controller;

    ReadSerialTask(EmvSwipeDriver controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (!controller.requestFirmwareVersion()) {
            return;
        }
        // Over USB no frame is sent; the facade's firmware check is started instead.
        if (EmvSwipeDriver.usbMode) {
            EmvSwipeDriver.emvController.startFirmwareCheck();
            return;
        }
        EmvSwipeDriver.responseHandler.reset();
        // Frame 0x32 has no payload. A refused send is reported as DEVICE_BUSY.
        if (!EmvSwipeDriver.sendCommand(new DeviceCommand((byte) 0x32, null))) {
            controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
        }
    }
}
