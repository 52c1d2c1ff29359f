/*
 * Captures the cancel outcome at construction and delivers it on run to the static driver
 * listener; the controller argument is not stored.
 */
package com.bbpos.emvswipe;

/**
 * Reports whether cancelling the card check worked.
 */
final class CancelCheckCardResultCallback implements Runnable {
    private final boolean success;

    CancelCheckCardResultCallback(EmvSwipeDriver controller, boolean success) {
        this.success = success;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReturnCancelCheckCardResult(success);
    }
}
