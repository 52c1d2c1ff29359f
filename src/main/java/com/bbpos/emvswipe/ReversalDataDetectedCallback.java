/*
 * Notifies the static listener in EmvSwipeDriver that reversal data was detected; it carries no
 * data.
 */
package com.bbpos.emvswipe;

final class ReversalDataDetectedCallback implements Runnable {
    ReversalDataDetectedCallback(EmvSwipeDriver controller) { }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReversalDataDetected();
    }
}
