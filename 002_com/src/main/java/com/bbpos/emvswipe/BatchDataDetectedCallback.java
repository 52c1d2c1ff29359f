package com.bbpos.emvswipe;

final class BatchDataDetectedCallback implements Runnable {
    /**
     * The controller argument is not kept.
     */
    BatchDataDetectedCallback(EmvSwipeControllerImpl controller) { }

    @Override
    public final void run() {
        EmvSwipeControllerImpl.listener.onBatchDataDetected();
    }
}
