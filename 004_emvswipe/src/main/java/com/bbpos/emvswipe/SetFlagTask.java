/*
 * Sets a boolean flag on the reader, through the device API or as command 68 with a single channel
 * byte; a refused send reports DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

final class SetFlagTask implements Runnable {

	private DeviceController controller;

    private final boolean enabled;

    SetFlagTask(DeviceController controller, boolean enabled) {
			this.controller = controller;

        this.enabled = enabled;
    }

    @Override
    public final void run() {
        if (!controller.isReady())
            return;

        if (DeviceController.useDeviceApi) {
            DeviceController.deviceApi.setFlag(enabled);
            return;
        }

        // The mapping is inverted: true sends 0x00 and false sends 0x01.
        int channel = enabled ? 0x00 : 0x01;
        if (!controller.sendCommand(new DeviceCommand(
                (byte) 68,
                new byte[]{(byte) channel}))) {
            controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
        }
    }
}
