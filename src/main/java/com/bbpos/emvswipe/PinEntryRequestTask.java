package com.bbpos.emvswipe;

/**
 * Asks the listener for the PIN. Posted on the main thread.
 */
final class PinEntryRequestTask implements Runnable {
    /**
     * The controller argument is ignored. The listener is read statically when the task runs.
     */
    PinEntryRequestTask(EmvSwipeDriver controller) {
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onRequestPinEntry();
    }
}
