package com.bbpos.emvswipe;

/**
 * Warns the listener of a low reader battery. Posted on the main thread.
 */
final class BatteryLowTask implements Runnable {
    private final EmvSwipeController.BatteryStatus batteryStatus;

    /**
     * The controller argument is not kept. batteryStatus is handed to the listener as given.
     */
    BatteryLowTask(EmvSwipeDriver controller, EmvSwipeController.BatteryStatus batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onBatteryLow(batteryStatus);
    }
}
