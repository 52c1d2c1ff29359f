/*
 * Sends the mute flag as command 0x0C when no session is open; with a session open it posts
 * CMD_NOT_AVAILABLE instead. ensureResponse gates it, and a failed send posts DEVICE_BUSY.
 */
package com.bbpos.task;

final class SetMuteTask implements Runnable {
    private EmvSwipeController2 device;
    private boolean flag;

    SetMuteTask(EmvSwipeController2 outer, boolean val) {
        this.device = outer;
        this.flag = val;
    }

    public void run() {
        if (!device.ensureResponse()) {
            return;
        }
        boolean result;
        if (EmvSwipeController2.sessionOpen) {
            device.postError(ErrorCode.CMD_NOT_AVAILABLE);
            return;
        } else {
            int val;
            // The flag is inverted on the wire: true is sent as 0 and false as 1.
            if (this.flag)
                val = 0;
            else
                val = 1;

            result = device.sendCommand(new Frame((byte) 0x0C,
                new byte[]{(byte) val}));
            if (!result) {
                device.postError(ErrorCode.DEVICE_BUSY);
                return;
            }
        }
    }
}
