package com.bbpos.emvswipe;

/**
 * Asks the listener to confirm the amount. Posted on the main thread.
 */
final class FinalConfirmTask implements Runnable {
    /**
     * The controller argument is ignored. The listener is read statically when the task runs.
     */
    FinalConfirmTask(EmvSwipeDriver controller) {
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onRequestFinalConfirm();
    }
}
