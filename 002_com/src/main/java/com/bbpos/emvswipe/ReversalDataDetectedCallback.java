package com.bbpos.emvswipe;

final class ReversalDataDetectedCallback implements Runnable {
    /**
     * The controller argument is not kept.
     */
    ReversalDataDetectedCallback(EmvSwipeControllerImpl controller) { }

    @Override
    public final void run() {
        EmvSwipeControllerImpl.listener.onReversalDataDetected();
    }
}
