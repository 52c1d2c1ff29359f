/*
 * Selects a key index: the device API gets the raw value, while the command path sends command
 * 0x06 with one byte and reports DEVICE_BUSY if the send is refused.
 */
package com.bbpos.emvswipe;

final class SelectKeyIndexTask implements Runnable {

	private DeviceController controller;

    private final int value;

    SelectKeyIndexTask(DeviceController controller, int value) {
			this.controller = controller;

        this.value = value;
    }

    @Override
    public final void run() {
        if (!controller.isReady())
            return;

        if (DeviceController.useDeviceApi) {
            DeviceController.deviceApi.selectKeyIndex(value);
            return;
        }

        byte[] data = new byte[1];
        // Sent one-based, so value 0 becomes byte 1 and value 2 becomes 3; the cast keeps only the
        // low eight bits.
        data[0] = (byte)(value + 1);
        if (!controller.sendCommand(new DeviceCommand((byte) 0x06, data))) {
            controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
        }
    }
}
