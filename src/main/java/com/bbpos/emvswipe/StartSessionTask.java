/*
 * Moves the driver from its own audio path to a new BBDeviceController session. It marks
 * auto-config active if enabled, stops the driver's audio, sets USB mode, and starts the
 * controller with the given listener and parameter table. A configured key name is applied last.
 */
package com.bbpos.emvswipe;

import com.bbpos.command.BBDeviceController;
import java.util.Hashtable;

final class StartSessionTask implements Runnable {
    private EmvSwipeDriver controller;

    private final ControllerListener session;
    private final Hashtable params;

    StartSessionTask(EmvSwipeDriver controller, ControllerListener session, Hashtable params) {
        this.controller = controller;
        this.session = session;
        this.params = params;
    }

    @Override
    public void run() {
        if (Constants.AUTO_CONFIG_ENABLED) {
            EmvSwipeDriver.autoConfigActive = true;
        }

        // audioLocked stays true only while stopAudio runs.
        EmvSwipeDriver.audioLocked = true;
        controller.stopAudio();

        EmvSwipeDriver.audioLocked = false;

        EmvSwipeDriver.usbMode = true;
        // emvController is replaced by a fresh instance, which QueryTask and SendStringCommandTask
        // use once usbMode is true.
        EmvSwipeDriver.emvController = new BBDeviceController(EmvSwipeDriver.appContext, session);
        EmvSwipeDriver.emvController.setHeadsetInserted(true);
        EmvSwipeDriver.emvController.startAudioWithTable(params);

        if (!Constants.KEY_NAME.equals("")) {
            EmvSwipeDriver.emvController.setKeyName(Constants.KEY_NAME);
        }
    }
}
