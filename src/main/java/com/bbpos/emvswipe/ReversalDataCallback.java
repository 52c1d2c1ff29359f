/*
 * Stores reversal data at construction and forwards it to EmvSwipeDriver's static listener each
 * time it runs.
 */
package com.bbpos.emvswipe;

/**
 * Forwards reversal data to the listener.
 */
final class ReversalDataCallback implements Runnable {
    private final String data;

    ReversalDataCallback(EmvSwipeDriver controller, String data) {
        this.data = data;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReturnReversalData(data);
    }
}
