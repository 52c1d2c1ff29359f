package com.bbpos.emvswipe;

/**
 * Asks the listener to show a prompt. Posted on the main thread.
 */
final class DisplayTextRequestTask implements Runnable {
    private final EmvSwipeController.DisplayText displayText;

    DisplayTextRequestTask(EmvSwipeDriver controller, EmvSwipeController.DisplayText displayText) {
        this.displayText = displayText;
    }

    @Override
    public final void run() {
        // The prompt is fixed when the task is built. The listener is looked up only when the task
        // runs.
        EmvSwipeDriver.listener.onRequestDisplayText(displayText);
    }
}
