/*
 * Turns server connectivity on or off on the reader with command 12 and one flag byte, once the
 * firmware version request succeeds; in USB mode the command is reported as CMD_NOT_AVAILABLE
 * instead.
 */
package com.bbpos.emvswipe;

final class ServerConnectivityTask implements Runnable {
    private EmvSwipeDriver controller;

    private final boolean enabled;

    ServerConnectivityTask(EmvSwipeDriver controller, boolean enabled) {
        this.controller = controller;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        // Stops here when the firmware version request fails.
        if (!controller.requestFirmwareVersion()) { return; }
        if (EmvSwipeDriver.usbMode) {
            controller.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
        } else {
            // Starts at the disabling value 1, so only a true enabled switches it to 0.
            int connectivityByte = 1;
            if (enabled) { connectivityByte = 0; } // byte 0x00 enables a feature, byte 0x01 disables a feature

            if(!EmvSwipeDriver.sendCommand(new DeviceCommand((byte) 12,
                    new byte[]{ (byte) connectivityByte }))) {
                controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
            }
        }
    }
}
