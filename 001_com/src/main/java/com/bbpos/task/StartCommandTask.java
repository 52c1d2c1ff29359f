/*
 * Starts a command exchange: swipeDevice.beginCommand in a session, else it clears responseTracker
 * and sends command 0x2C carrying AudioConfig.HEADER; ensureResponse gates it.
 */
package com.bbpos.task;

final class StartCommandTask implements Runnable {
    private EmvSwipeController2 device;

    StartCommandTask(EmvSwipeController2 outer) {
        this.device = outer;
    }

    public void run() {
        if (!device.ensureResponse()) {
            return;
        }
        boolean result;
        if (EmvSwipeController2.sessionOpen) {
            EmvSwipeController2.swipeDevice.beginCommand();
        } else {
            EmvSwipeController2.responseTracker.clear();
            result = device.sendCommand(new Frame((byte) 0x2C,
                new byte[]{(byte) AudioConfig.HEADER}));
            if (!result) {
                device.postError(ErrorCode.DEVICE_BUSY);
                return;
            }
            // displayEnabled is set only after a successful send; on failure DEVICE_BUSY is posted
            // and the flag keeps its previous value.
            EmvSwipeController2.displayEnabled = true;
        }
    }
}
