/*
 * Captures a card data result and replays it to the static EmvSwipeDriver listener when run; the
 * controller is ignored.
 */
package com.bbpos.emvswipe;

/**
 * Passes the card data along with its success flag.
 */
final class EmvCardDataResultCallback implements Runnable {
    private final boolean success;
    /**
     * Holds the emvCardData argument unchanged, whatever the success flag.
     */
    private final String EmvCardData;

    EmvCardDataResultCallback(EmvSwipeDriver controller, boolean success, String emvCardData) {
        this.success = success;
        this.EmvCardData = emvCardData;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReturnEmvCardDataResult(success, EmvCardData);
    }
}
