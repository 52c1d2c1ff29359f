/*
 * Forwards an options table to the device API; the command path has no counterpart, so there it
 * only reports CMD_NOT_AVAILABLE and sends nothing.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class SendOptionsTask implements Runnable {

	private DeviceController controller;

    private final Hashtable options;

    SendOptionsTask(DeviceController controller, Hashtable options) {
			this.controller = controller;

        this.options = options;
    }

    @Override
    public final void run() {
        if (!controller.isReady())
            return;

        if (DeviceController.useDeviceApi) {
            DeviceController.deviceApi.sendOptions(options);
            return;
        }

        controller.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
    }
}
