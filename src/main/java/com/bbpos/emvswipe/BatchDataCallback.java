/*
 * Captures a batch data string and, when run, forwards it to whichever listener EmvSwipeDriver
 * holds at that moment.
 */
package com.bbpos.emvswipe;

/**
 * Forwards batch data to the listener.
 */
final class BatchDataCallback implements Runnable {
    private final String batchData;

    BatchDataCallback(EmvSwipeDriver controller, String batchData) {
        this.batchData = batchData;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReturnBatchData(batchData);
    }
}
