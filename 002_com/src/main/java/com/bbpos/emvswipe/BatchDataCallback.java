package com.bbpos.emvswipe;

/**
 * Forwards batch data to the listener.
 */
final class BatchDataCallback implements Runnable {
    private final String batchData;

    BatchDataCallback(EmvSwipeControllerImpl controller, String batchData) {
        this.batchData = batchData;
    }

    @Override
    public final void run() {
        EmvSwipeControllerImpl.listener.onReturnBatchData(batchData);
    }
}
