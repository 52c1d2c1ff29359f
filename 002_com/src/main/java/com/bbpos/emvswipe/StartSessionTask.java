package com.bbpos.emvswipe;

import com.bbpos.command.BBDeviceController;
import java.util.Hashtable;

final class StartSessionTask implements Runnable {
    private EmvSwipeControllerImpl controller;

    private final DeviceSession session;
    private final Hashtable params;

    StartSessionTask(EmvSwipeControllerImpl controller, DeviceSession session, Hashtable params) {
        this.controller = controller;
        this.session = session;
        this.params = params;
    }

    @Override
    public void run() {
        // Auto configuration is only switched on, never off, here.
        if (Constants.AUTO_CONFIG_ENABLED) {
            EmvSwipeControllerImpl.autoConfigActive = true;
        }

        // The lock is held only while the audio stops, then released before USB setup.
        EmvSwipeControllerImpl.audioLocked = true;
        controller.stopAudio();

        EmvSwipeControllerImpl.audioLocked = false;

        // USB mode is set before the controller is built, so tasks that check it choose the USB
        // path.
        EmvSwipeControllerImpl.usbMode = true;
        EmvSwipeControllerImpl.emvController = new BBDeviceController(EmvSwipeControllerImpl.appContext, session);
        EmvSwipeControllerImpl.emvController.setHeadsetInserted(true);
        EmvSwipeControllerImpl.emvController.startAudioWithTable(params);

        // An empty key name leaves the new controller's key name unset.
        if (!Constants.KEY_NAME.equals("")) {
            EmvSwipeControllerImpl.emvController.setKeyName(Constants.KEY_NAME);
        }
    }
}
