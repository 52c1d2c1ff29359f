/*
 * Aborts the current operation once ensureResponse passes: an open session delegates to
 * swipeDevice.abort, otherwise command 0x0A with payload 0xFE is sent, and a failed send posts
 * DEVICE_BUSY.
 */
package com.bbpos.task;

final class AbortTask implements Runnable {
    private EmvSwipeController2 device;

    AbortTask(EmvSwipeController2 outer) {
        this.device = outer;
    }

    public void run() {
        if (!device.ensureResponse()) {
            return;
        }
        boolean result;
        if (EmvSwipeController2.sessionOpen) {
            EmvSwipeController2.swipeDevice.abort();
        } else {
            result = device.sendCommand(new Frame((byte) 0x0A,
                new byte[]{(byte) 0xFE}));
            if (!result) {
                device.postError(ErrorCode.DEVICE_BUSY);
                return;
            }
        }
    }
}
