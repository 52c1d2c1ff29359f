/*
 * Sends the next entry of the shared EmvSwipeDriver.extraTags array as command 118 after a
 * successful firmware version request. There is no USB branch, so this serial command is built in
 * either mode.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class SendExtraApduTask implements Runnable {
    private EmvSwipeDriver controller;

    SendExtraApduTask(EmvSwipeDriver controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if(!controller.requestFirmwareVersion()) {
            return;
        }
        EmvSwipeDriver.responseHandler.reset();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The post-increment moves loadIndex forward; a failed send moves it back, so a retry
        // sends this entry again.
        byte[] data = HexUtil.hexToBytes(EmvSwipeDriver.extraTags[EmvSwipeDriver.loadIndex++]);
        baos.write(Constants.COMMAND_HEADER);
        baos.write(0x1B);
        baos.write(0xFF);
        baos.write(0x00);
        baos.write(0x00);
        // The data length follows as two bytes, high then low, so 300 bytes gives 0x01 0x2C. Only
        // the low 16 bits are kept.
        baos.write(data.length >> 8 & 0xFF);
        baos.write(data.length & 0xFF);
        baos.write(data, 0, data.length);
        if(!controller.sendCommand(new DeviceCommand((byte) 118, baos.toByteArray()))) {
            EmvSwipeDriver.loadIndex--;
            controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
        }
    }
}
