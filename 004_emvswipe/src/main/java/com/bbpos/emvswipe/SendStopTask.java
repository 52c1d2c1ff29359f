/*
 * Sends a stop request through the device API when it is enabled, otherwise as command 0x0A with
 * payload 0xFE, the same command the abort and digit tasks use with other payloads.
 */
package com.bbpos.emvswipe;

final class SendStopTask implements Runnable {

	private DeviceController controller;

    SendStopTask(DeviceController controller) {
			this.controller = controller;
    }

    @Override
    public final void run() {
        if (!controller.isReady()) {
            return;
        }

        if (DeviceController.useDeviceApi) {
            DeviceController.deviceApi.sendStop();
            return;
        }

        if (!controller.sendCommand(new DeviceCommand((byte) 0x0A, new byte[]{(byte) 0xFE}))) {
            controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
        }
    }
}
