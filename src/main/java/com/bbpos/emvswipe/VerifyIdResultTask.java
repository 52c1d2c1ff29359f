package com.bbpos.emvswipe;

final class VerifyIdResultTask implements Runnable {
    private EmvSwipeDriver controller;

    private final boolean enabled;

    VerifyIdResultTask(EmvSwipeDriver controller, boolean enabled) {
        this.controller = controller;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        // Skips the whole step when the firmware version request fails.
        if (!controller.requestFirmwareVersion()) { return; }
        if (EmvSwipeDriver.usbMode) {
            // The USB path sets beep directly on the device controller.
            EmvSwipeDriver.emvController.setBeepEnabled(enabled);
        } else {
            // Inverted from the flag: true sends 0, false sends 1.
            int resultByte = 1;
            if (enabled) { resultByte = 0; } // byte 0x00 enables a feature, byte 0x01 disables a feature

            if(!EmvSwipeDriver.sendCommand(new DeviceCommand(
                    (byte) 68, new byte[]{ (byte) resultByte }))) {
                controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
            }
        }
    }
}
