/*
 * Passes a configuration table to the device API unchanged; the command path has no equivalent, so
 * there it reports CMD_NOT_AVAILABLE instead of sending anything.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class SendConfigTask implements Runnable {

	private DeviceController controller;

    private final Hashtable config;

    SendConfigTask(DeviceController controller, Hashtable config) {
			this.controller = controller;

        this.config = config;
    }

    @Override
    public final void run() {
        if (!controller.isReady())
            return;

        if (DeviceController.useDeviceApi) {
            DeviceController.deviceApi.sendConfig(config);
            return;
        }

        controller.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
    }
}
