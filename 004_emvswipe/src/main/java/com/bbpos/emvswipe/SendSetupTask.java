/*
 * Forwards a setup table to the device API when it is enabled. On the command path it reports
 * CMD_NOT_AVAILABLE, and an unready controller makes it return silently.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class SendSetupTask implements Runnable {

	private DeviceController controller;

    private final Hashtable setup;

    SendSetupTask(DeviceController controller, Hashtable setup) {
			this.controller = controller;

        this.setup = setup;
    }

    @Override
    public final void run() {
        if (!controller.isReady())
            return;

        if (DeviceController.useDeviceApi) {
            DeviceController.deviceApi.sendSetup(setup);
            return;
        }

        controller.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
    }
}
