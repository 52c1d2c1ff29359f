/*
 * Sends a digit string via swipeDevice.sendDigits in a session, else as command 0x0A;
 * ensureResponse gates it and a failed send posts DEVICE_BUSY.
 */
package com.bbpos.task;

import java.io.ByteArrayOutputStream;

final class SendDigitsTask implements Runnable {
    private EmvSwipeController2 device;
    private String digits;

    SendDigitsTask(EmvSwipeController2 outer, String pin) {
        this.device = outer;
        this.digits = pin;
    }

    public void run() {
        if (!device.ensureResponse()) {
            return;
        }
        boolean result;
        if (EmvSwipeController2.sessionOpen) {
            EmvSwipeController2.swipeDevice.sendDigits(this.digits);
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Each character becomes one byte holding its decimal value, so "1234" is sent as 01
            // 02 03 04; a non-digit throws NumberFormatException, and an empty string sends an
            // empty payload.
            for (int i = 0; i < this.digits.length(); i++) {
                baos.write(Integer.parseInt(this.digits.substring(i, i + 1)));
            }
            result = device.sendCommand(new Frame((byte) 0x0A,
                baos.toByteArray()));
            if (!result) {
                device.postError(ErrorCode.DEVICE_BUSY);
                return;
            }
        }
    }
}
