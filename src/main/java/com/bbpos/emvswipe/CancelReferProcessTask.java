package com.bbpos.emvswipe;

/**
 * Cancels the referral with frame 0x1A; the reader takes the same frame as the answer to its
 * advice request 0x1B, ending the advice step.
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
        // There is no USB path, so USB mode reports CMD_NOT_AVAILABLE and sends nothing.
        if (EmvSwipeDriver.usbMode) {
            controller.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
            return;
        }
        // Frame 0x1A has no payload. A refused send reports DEVICE_BUSY.
        if (!EmvSwipeDriver.sendCommand(new DeviceCommand((byte) 0x1A, null))) {
            controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
        }
    }
}
