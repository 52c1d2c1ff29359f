/*
 * Turns raw mode on. With the device API it delegates directly. Otherwise it clears the shared
 * command buffer and sends command 44 with the header byte.
 */
package com.bbpos.emvswipe;

final class EnableRawModeTask implements Runnable {

	private DeviceController controller;

    EnableRawModeTask(DeviceController controller) {
			this.controller = controller;
    }

    @Override
    public final void run() {
        if (!controller.isReady())
            return;

        if (DeviceController.useDeviceApi) {
            DeviceController.deviceApi.enableRawMode();
            return;
        }

        DeviceController.commandBuffer.clear();

        if (!controller.sendCommand(new DeviceCommand(
                (byte) 44, new byte[] {CommandCodes.HEADER}))) {
            controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
        }
        else {
            // Set only after the send is accepted. A refused send reports DEVICE_BUSY and leaves
            // the flag as it was.
            DeviceController.rawModeEnabled = true;
        }
    }
}
