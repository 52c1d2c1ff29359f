/*
 * Captures the EMV start outcome and its flow id, then on run forwards both in one call to the
 * static driver listener; the controller is dropped.
 */
package com.bbpos.emvswipe;

/**
 * Passes the start result together with its flow id.
 */
final class StartEmvResultCallback implements Runnable {
    private final EmvSwipeController.StartEmvResult result;
    private final String flowId;

    StartEmvResultCallback(EmvSwipeDriver controller, EmvSwipeController.StartEmvResult result, String flowId) {
        this.result = result;
        this.flowId = flowId;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReturnStartEmvResult(this.result, this.flowId);
    }
}
