/*
 * Forwards a parameters table to the device API when it is in use. Otherwise no command is built
 * and CMD_NOT_AVAILABLE is reported, once the controller is ready.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class SendParametersTask implements Runnable {

	private DeviceController controller;

    private final Hashtable parameters;

    SendParametersTask(DeviceController controller, Hashtable parameters) {
			this.controller = controller;

        this.parameters = parameters;
    }

    @Override
    public final void run() {
        if (!controller.isReady())
            return;

        if (DeviceController.useDeviceApi) {
            DeviceController.deviceApi.sendParameters(parameters);
            return;
        }

        controller.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
    }
}
