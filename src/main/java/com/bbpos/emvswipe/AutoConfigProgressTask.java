package com.bbpos.emvswipe;

/**
 * Reports auto-config progress. Posted on the main thread.
 */
final class AutoConfigProgressTask implements Runnable {
    private final double percentage;

    /**
     * percentage runs from 0 to 100 as AutoConfigTask sends it. The controller argument is not
     * kept.
     */
    AutoConfigProgressTask(EmvSwipeDriver controller, double percentage) {
        this.percentage = percentage;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onAutoConfigProgressUpdate(percentage);
    }
}
