/*
 * Keeps a reference to the batch result table and passes that same table to the static
 * EmvSwipeDriver listener when run; the controller is dropped.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

/**
 * Forwards the batch result map to the listener.
 */
final class ViposBatchExchangeApduResultCallback implements Runnable {
    private final Hashtable map;

    ViposBatchExchangeApduResultCallback(EmvSwipeDriver controller, Hashtable map) {
        this.map = map;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReturnViposBatchExchangeApduResult(map);
    }
}
