/*
 * Forwards a settings table to the device API; without it nothing is sent and CMD_NOT_AVAILABLE is
 * reported. An unready controller does neither.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class SendSettingsTask implements Runnable {

	private DeviceController controller;

    private final Hashtable settings;

    SendSettingsTask(DeviceController controller, Hashtable settings) {
			this.controller = controller;

        this.settings = settings;
    }

    @Override
    public final void run() {
        if (!controller.isReady())
            return;

        if (DeviceController.useDeviceApi) {
            DeviceController.deviceApi.sendSettings(settings);
            return;
        }

        controller.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
    }
}
