/*
 * Sends hex data as command 120 on the command path only; when the device API is in use it reports
 * CMD_NOT_AVAILABLE.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class SendHexDataTask implements Runnable {

	private DeviceController controller;

    private final String hexData;

    SendHexDataTask(DeviceController controller, String hexData) {
			this.controller = controller;

        this.hexData = hexData;
    }

    @Override
    public final void run() {
        if (!controller.isReady())
            return;

        if (DeviceController.useDeviceApi) {
            controller.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
            return;
        }

        // Set before sending and not cleared here, even when the send is refused.
        DeviceController.waitingForResponse = true;
        DeviceController.commandBuffer.clear();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The payload is two zero bytes followed by the decoded hex, so "A1B2" gives 00 00 A1 B2.
        baos.write(0);
        baos.write(0);
        byte[] hexBytes = HexUtil.hexToBytes(hexData);
        baos.write(hexBytes, 0, hexBytes.length);

        if (!controller.sendCommand(new DeviceCommand((byte) 120, baos.toByteArray()))) {
            controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
        }
    }
}
