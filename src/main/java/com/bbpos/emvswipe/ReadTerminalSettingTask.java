package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

/**
 * Sends a hex setting string to the reader as command 72. Over USB it passes the string to the
 * device controller as a device name.
 */
final class ReadTerminalSettingTask implements Runnable {
    private EmvSwipeDriver controller;

    private final String data;

    ReadTerminalSettingTask(EmvSwipeDriver controller, String data) {
        this.controller = controller;
        this.data = data;
    }

    @Override
    public final void run() {
        // Stops here when the blocking firmware version request fails, so no command is sent and no
        // error is raised from this task.
        if (!controller.requestFirmwareVersion()) { return; }
        if (EmvSwipeDriver.usbMode) {
            // In USB mode the string goes to the device controller as a device name, without the
            // hex decoding or prefix of the other branch.
            EmvSwipeDriver.emvController.setDeviceName(data);
        } else {
            byte[] rawData = HexUtil.hexToBytes(data);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The payload is Constants.PREFIX followed by the decoded bytes, with no length field.
            baos.write(Constants.PREFIX);
            baos.write(rawData, 0, rawData.length);

            // Cleared first so the reply to this command is not mixed with bytes left over from an
            // earlier one.
            EmvSwipeDriver.responseHandler.clear();
            // A refused send is reported as DEVICE_BUSY and is not retried.
            if(!EmvSwipeDriver.sendCommand(new DeviceCommand(
                    (byte) 72, baos.toByteArray()))) {
                controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
            }
        }
    }
}
