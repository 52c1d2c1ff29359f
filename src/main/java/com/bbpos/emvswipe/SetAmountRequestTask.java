package com.bbpos.emvswipe;

/**
 * Asks the listener for the amount. Posted on the main thread.
 */
final class SetAmountRequestTask implements Runnable {
    /**
     * The controller argument is not kept.
     */
    SetAmountRequestTask(EmvSwipeDriver controller) {
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onRequestSetAmount();
    }
}
