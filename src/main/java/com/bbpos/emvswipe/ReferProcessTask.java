package com.bbpos.emvswipe;

/**
 * Asks the listener to run a referral for the card. Posted on the main thread.
 */
final class ReferProcessTask implements Runnable {
    private final String pan;

    /**
     * The controller argument is not kept; only the PAN is stored.
     */
    ReferProcessTask(EmvSwipeDriver controller, String pan) {
        this.pan = pan;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onRequestReferProcess(pan);
    }
}
