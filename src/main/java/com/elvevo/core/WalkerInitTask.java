package com.elvevo.core;

import com.bbpos.emvswipe.EmvSwipeController;

/**
 * Runs on the UI thread, posted from Walker.init. It sets walker.emvController, which the other
 * Walker methods need.
 */
class WalkerInitTask implements Runnable {

    final Walker walker;

    WalkerInitTask(Walker walker) {
        this.walker = walker;
    }

    @Override
    public void run() {
        CoreLogger.getInstance().log("Walker Initialising controller Walker ");
        // Audio is started and device-change detection enabled before checking whether the reader
        // is present.
        walker.emvController = EmvSwipeController.getInstance(walker.context, walker.emvListener);

        // Start audio communication with the reader.
        walker.emvController.startAudio();

        // Watch for the reader being plugged in or removed.
        walker.emvController.setDetectDeviceChange(true);

        // If the device is plugged in on start, let everyone know.
        if (walker.emvController.isDevicePresent()) {
            walker.sendEvent(EventType.USER_MESSAGES, "message", CoreMessage.DEVICE_CONNECTED);
            // isDeviceHere is called only when a device is already present at start.
            walker.emvController.isDeviceHere();
        } else{
            walker.sendEvent(EventType.USER_MESSAGES, "message", CoreMessage.DEVICE_NOT_CONNECTED);
        }
    }
}
