/*
 * Sends a digit string, either straight to the device API or as command 0x0A carrying one byte per
 * digit; a refused send reports DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class SendDigitsTask implements Runnable {

	private DeviceController controller;

    private final String digits;

    SendDigitsTask(DeviceController controller, String digits) {
			this.controller = controller;

        this.digits = digits;
    }

    @Override
    public final void run() {
        if (!controller.isReady())
            return;

        if (DeviceController.useDeviceApi) {
            DeviceController.deviceApi.sendDigits(digits);
            return;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (int i = 0; i < digits.length(); i++) {
            // Each character becomes its numeric value, so "307" yields bytes 3, 0, 7; a non-digit
            // character makes parseInt throw a NumberFormatException.
            stream.write(Integer.parseInt(digits.substring(i, i + 1)));
        }
        if (!controller.sendCommand(new DeviceCommand((byte) 0x0A, stream.toByteArray()))) {
            controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
        }
    }
}
