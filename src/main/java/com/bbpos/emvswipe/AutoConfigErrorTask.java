package com.bbpos.emvswipe;

/**
 * Reports a failed auto-config. Posted on the main thread.
 */
final class AutoConfigErrorTask implements Runnable {
    private final EmvSwipeController.AutoConfigError error;

    /**
     * The controller argument is not kept. The listener is reached through the static field.
     */
    AutoConfigErrorTask(EmvSwipeDriver controller, EmvSwipeController.AutoConfigError error) {
        this.error = error;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onAutoConfigError(error);
    }
}
