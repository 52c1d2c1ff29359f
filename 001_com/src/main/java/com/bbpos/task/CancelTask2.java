/*
 * Cancels the current operation once ensureResponse passes: an open session calls
 * swipeDevice.cancel, otherwise command 0x0A with payload 0xFF is sent, and a failed send posts
 * DEVICE_BUSY.
 */
package com.bbpos.task;

final class CancelTask2 implements Runnable {
    private EmvSwipeController2 device;

    CancelTask2(EmvSwipeController2 outer) {
        this.device = outer;
    }

    public void run() {
        if (!device.ensureResponse()) {
            return;
        }
        boolean result;
        if (EmvSwipeController2.sessionOpen) {
            EmvSwipeController2.swipeDevice.cancel();
        } else {
            result = device.sendCommand(new Frame((byte) 0x0A,
                new byte[]{(byte) 0xFF}));
            if (!result) {
                device.postError(ErrorCode.DEVICE_BUSY);
                return;
            }
        }
    }
}
