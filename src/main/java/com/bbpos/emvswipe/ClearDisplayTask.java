package com.bbpos.emvswipe;

/**
 * Asks the listener to clear its prompt. Posted on the main thread.
 */
final class ClearDisplayTask implements Runnable {
    /**
     * The controller argument is not used. The static listener receives the request.
     */
    ClearDisplayTask(EmvSwipeDriver controller) {
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onRequestClearDisplay();
    }
}
