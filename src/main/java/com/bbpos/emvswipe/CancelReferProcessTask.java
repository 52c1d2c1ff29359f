package com.bbpos.emvswipe;

/**
 * Answers the reader's advice request 0x1B with frame 0x1A, ending the advice step.
 */
final class CancelReferProcessTask implements Runnable {
    private final EmvSwipeDriver controller;

    CancelReferProcessTask(EmvSwipeDriver controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (!controller.requestFirmwareVersion()) {
            return;
        }
        if (EmvSwipeDriver.usbMode) {
            controller.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
            return;
        }
        if (!EmvSwipeDriver.sendCommand(new DeviceCommand((byte) 0x1A, null))) {
            controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
        }
    }
}
