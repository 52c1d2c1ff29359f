/*
 * Wraps hex data in a framed payload and sends it as command 118; when the device API is in use,
 * it hands the raw hex string to the API instead.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class SendHexPayloadTask implements Runnable {

	private DeviceController controller;

    private final String hexData;

    SendHexPayloadTask(DeviceController controller, String hexData) {
			this.controller = controller;

        this.hexData = hexData;
    }

    @Override
    public final void run() {
        if (!controller.isReady())
            return;

        if (DeviceController.useDeviceApi) {
            DeviceController.deviceApi.sendHexPayload(hexData);
            return;
        }

        DeviceController.commandBuffer.clear();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] hexBytes = HexUtil.hexToBytes(hexData);

        baos.write(CommandCodes.HEADER);
        baos.write(0x1B);
        baos.write(0xFF);
        baos.write(0x00);
        baos.write(0x00);
        // Two-byte big-endian length of the decoded data: 300 bytes gives 0x01 then 0x2C. Lengths
        // above 65535 lose their upper bits.
        baos.write(hexBytes.length >> 8 & 0xFF);
        baos.write(hexBytes.length & 0xFF);
        baos.write(hexBytes, 0, hexBytes.length);

        if (!controller.sendCommand(new DeviceCommand((byte) 118, baos.toByteArray()))) {
            controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
        }
        else {
            // Cleared only when the send is accepted; a refused send reports DEVICE_BUSY and
            // leaves it untouched.
            DeviceController.pendingData = null;
        }
    }
}
