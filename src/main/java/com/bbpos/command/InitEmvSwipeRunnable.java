/*
 * Creates the shared EmvSwipeController from the owner's application context and the given
 * listener, and stores it in BBDeviceController.emvSwipeController. It starts the controller with
 * the byte array through startAudioWithFirmwareVersion and turns on device-change detection. It
 * may also apply an auto-config string.
 */
package com.bbpos.command;

import com.bbpos.emvswipe.EmvSwipeController;

final class InitEmvSwipeRunnable implements Runnable {

    private BBDeviceController owner;
    private final ControllerCallbackBridge listener;
    private final byte[] data;

    InitEmvSwipeRunnable(BBDeviceController owner, ControllerCallbackBridge listener, byte[] bs) {
        this.owner = owner;
        this.listener = listener;
        this.data = bs;
    }

    @Override
    public final void run() {
        // This runs before the controller is built, so autoConfigPending is already true when
        // getInstance is called.
        if (RuntimeFlags.enabled) {
            BBDeviceController.autoConfigPending = true;
            RuntimeFlags.reset();
        }
        BBDeviceController.emvSwipeController = EmvSwipeController.getInstance(owner.applicationContext, listener);
        BBDeviceController.emvSwipeController.startAudioWithFirmwareVersion(data);
        BBDeviceController.emvSwipeController.setDetectDeviceChange(true);
        // An empty string skips setAutoConfig. The value is read after any reset above.
        if (!RuntimeFlags.autoConfig.equals("")) {
            BBDeviceController.emvSwipeController.setAutoConfig(RuntimeFlags.autoConfig);
        }
    }
}
