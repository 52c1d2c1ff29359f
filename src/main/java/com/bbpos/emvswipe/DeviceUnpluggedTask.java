package com.bbpos.emvswipe;

/**
 * Tells the listener the reader was unplugged. Posted on the main thread.
 */
final class DeviceUnpluggedTask implements Runnable {
    DeviceUnpluggedTask(EmvSwipeDriver controller) {
    }

    @Override
    public final void run() {
        // The static listener is read when the task runs, not when it was posted.
        EmvSwipeDriver.listener.onDeviceUnplugged();
    }
}
