/*
 * Requests a restart once ensureResponse passes: with a session open it calls swipeDevice.restart,
 * otherwise it sends command 0x06 with a single zero byte, and a failed send posts DEVICE_BUSY.
 */
package com.bbpos.task;

final class ResetTask implements Runnable {
    private EmvSwipeController2 device;

    ResetTask(EmvSwipeController2 outer) {
        this.device = outer;
    }

    public void run() {
        if (!device.ensureResponse()) {
            return;
        }
        boolean result;
        if (EmvSwipeController2.sessionOpen) {
            EmvSwipeController2.swipeDevice.restart();
        } else {
            result = device.sendCommand(new Frame((byte) 0x06,
                new byte[]{0}));
            if (!result) {
                device.postError(ErrorCode.DEVICE_BUSY);
                return;
            }
        }
    }
}
