package com.bbpos.emvswipe;

/**
 * Tells the listener a reader was plugged in. Posted on the main thread.
 */
final class DevicePluggedTask implements Runnable {
    DevicePluggedTask(EmvSwipeDriver controller) {
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onDevicePlugged();
    }
}
