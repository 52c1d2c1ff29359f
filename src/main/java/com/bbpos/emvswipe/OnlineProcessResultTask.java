/*
 * Passes the online processing result to the reader. In USB mode the hex string goes through the
 * EMV controller unchanged; otherwise it goes as command 18 with its decoded bytes, and a refused
 * send reports DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

final class OnlineProcessResultTask implements Runnable {
    private EmvSwipeDriver controller;

    private final String data;

    OnlineProcessResultTask(EmvSwipeDriver controller, String data) {
        this.controller = controller;
        this.data = data;
    }

    @Override
    public final void run() {
        // Returns quietly if the firmware version request fails.
        if (!controller.requestFirmwareVersion()) { return; }
        if (EmvSwipeDriver.usbMode) {
            EmvSwipeDriver.emvController.sendStringToDevice(data);
        } else {
            boolean success;
            // Null data sends command 18 with no payload rather than passing null to hexToBytes.
            if (data != null) {
                success = EmvSwipeDriver.sendCommand(new DeviceCommand((byte) 18, HexUtil.hexToBytes(data)));
            } else {
                success = EmvSwipeDriver.sendCommand(new DeviceCommand((byte) 18, null));
            }
            if (!success) {
                controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
            }
        }
    }
}
