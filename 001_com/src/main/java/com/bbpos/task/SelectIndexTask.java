/*
 * Sends an index choice via swipeDevice.selectIndex in a session, else as command 0x06;
 * ensureResponse gates it and a failed send posts DEVICE_BUSY.
 */
package com.bbpos.task;

final class SelectIndexTask implements Runnable {
    private EmvSwipeController2 device;
    private int index;

    SelectIndexTask(EmvSwipeController2 outer, int selection) {
        this.device = outer;
        this.index = selection;
    }

    public void run() {
        if (!device.ensureResponse()) {
            return;
        }
        boolean result;
        if (EmvSwipeController2.sessionOpen) {
            EmvSwipeController2.swipeDevice.selectIndex(this.index);
        } else {
            byte[] data = new byte[1];
            // The raw byte is one-based, so index 0 is sent as 1; the cast keeps only the low 8
            // bits, so index 255 is sent as 0.
            data[0] = (byte) (index + 1);

            result = device.sendCommand(new Frame((byte) 0x06,
                data));
            if (!result) {
                device.postError(ErrorCode.DEVICE_BUSY);
                return;
            }
        }
    }
}
