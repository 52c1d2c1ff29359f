package com.bbpos.emvswipe;

/**
 * Reports whether cancelling the card check worked.
 */
final class CancelCheckCardResultCallback implements Runnable {
    private final boolean success;

    CancelCheckCardResultCallback(EmvSwipeControllerImpl controller, boolean success) {
        this.success = success;
    }

    @Override
    public final void run() {
        EmvSwipeControllerImpl.listener.onReturnCancelCheckCardResult(success);
    }
}
