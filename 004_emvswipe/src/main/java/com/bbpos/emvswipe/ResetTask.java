/*
 * Resets the reader once the controller is ready, through the device API when it is enabled or
 * else by sending command 0x06 with a single zero byte; a refused send reports DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

final class ResetTask implements Runnable {

	private DeviceController controller;

    ResetTask(DeviceController controller) {
			this.controller = controller;
    }

    @Override
    public final void run() {
        if (!controller.isReady())
            return;

        if (DeviceController.useDeviceApi) {
            DeviceController.deviceApi.reset();
            return;
        }

        byte[] data = new byte[1];
        data[0] = 0x00;
        if (!controller.sendCommand(new DeviceCommand((byte) 0x06, data))) {
            controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
        }
    }
}
