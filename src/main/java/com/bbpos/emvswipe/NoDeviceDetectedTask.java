package com.bbpos.emvswipe;

/**
 * Tells the listener no reader is plugged in. Posted on the main thread.
 */
final class NoDeviceDetectedTask implements Runnable {
    /**
     * The controller argument is ignored. The listener is read statically when the task runs.
     */
    NoDeviceDetectedTask(EmvSwipeDriver controller) {
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onNoDeviceDetected();
    }
}
