package com.bbpos.emvswipe;

/**
 * Reports the finished auto-config and its settings. Posted on the main thread.
 */
final class AutoConfigCompletedTask implements Runnable {
    private final boolean isDefaultSettings;
    private final String settings;

    /**
     * The controller argument is not kept. isDefaultSettings and settings go to the listener
     * unchanged.
     */
    AutoConfigCompletedTask(EmvSwipeDriver controller, boolean isDefaultSettings, String settings) {
        this.isDefaultSettings = isDefaultSettings;
        this.settings = settings;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onAutoConfigCompleted(isDefaultSettings, settings);
    }
}
