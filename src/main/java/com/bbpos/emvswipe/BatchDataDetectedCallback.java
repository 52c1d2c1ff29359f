/*
 * Notifies the static listener in EmvSwipeDriver that batch data was detected; it carries no data.
 */
package com.bbpos.emvswipe;

final class BatchDataDetectedCallback implements Runnable {
    BatchDataDetectedCallback(EmvSwipeDriver controller) { }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onBatchDataDetected();
    }
}
