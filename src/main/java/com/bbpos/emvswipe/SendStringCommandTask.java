/*
 * After a successful firmware version request, sends a text command through the device controller
 * in USB mode, or reports CMD_NOT_AVAILABLE otherwise.
 */
package com.bbpos.emvswipe;

final class SendStringCommandTask implements Runnable {
    private final String data;
    private EmvSwipeDriver controller;

    SendStringCommandTask(EmvSwipeDriver controller, String data) {
        this.controller = controller;
        this.data = data;
    }

    @Override
    public void run() {
        // Nothing runs unless the blocking firmware version request succeeds.
        if (!controller.requestFirmwareVersion()) { return; }
        // The text is sent exactly as given; no checks happen here.
        if (EmvSwipeDriver.usbMode) {
            EmvSwipeDriver.emvController.sendTextCommand(data);
        } else {
            controller.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
        }
    }
}
