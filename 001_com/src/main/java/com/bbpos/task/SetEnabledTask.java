/*
 * Turns the device on or off via swipeDevice.setEnabled in a session, else as command 0x44;
 * ensureResponse gates it and a failed send posts DEVICE_BUSY.
 */
package com.bbpos.task;

final class SetEnabledTask implements Runnable {
    private EmvSwipeController2 device;
    private boolean enabled;

    SetEnabledTask(EmvSwipeController2 outer, boolean shouldEnable) {
        this.device = outer;
        this.enabled = shouldEnable;
    }

    public void run() {
        if (!device.ensureResponse()) {
            return;
        }
        boolean result;
        if (EmvSwipeController2.sessionOpen) {
            EmvSwipeController2.swipeDevice.setEnabled(this.enabled);
        } else {
            int isOff;
            // The raw byte is inverted: enabled sends 0 and disabled sends 1.
            if (this.enabled)
                isOff = 0;
            else
                isOff = 1;
            result = device.sendCommand(new Frame((byte) 0x44,
                new byte[]{(byte) isOff}));
            if (!result) {
                device.postError(ErrorCode.DEVICE_BUSY);
                return;
            }
        }
    }
}
