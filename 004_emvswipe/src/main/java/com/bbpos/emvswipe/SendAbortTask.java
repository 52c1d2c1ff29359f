/*
 * Sends an abort once the controller is ready, through the device API when it is enabled or
 * otherwise as command 0x0A with payload 0xFF, reporting DEVICE_BUSY if the send is refused.
 */
package com.bbpos.emvswipe;

final class SendAbortTask implements Runnable {

	private DeviceController controller;

    SendAbortTask(DeviceController controller) {
			this.controller = controller;
    }

    @Override
    public final void run() {
        if (!controller.isReady()) {
            return;
        }

        if (DeviceController.useDeviceApi) {
            DeviceController.deviceApi.sendAbort();
            return;
        }

        if (!controller.sendCommand(new DeviceCommand((byte) 0x0A, new byte[]{(byte) 0xFF}))) {
            controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
        }
    }
}
