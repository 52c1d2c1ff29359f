package com.bbpos.emvswipe;

/**
 * Passes the start result together with its flow id.
 */
final class StartEmvResultCallback implements Runnable {
    private final EmvSwipeController.StartEmvResult result;
    private final String flowId;

    StartEmvResultCallback(EmvSwipeControllerImpl controller, EmvSwipeController.StartEmvResult result, String flowId) {
        this.result = result;
        this.flowId = flowId;
    }

    @Override
    public final void run() {
        EmvSwipeControllerImpl.listener.onReturnStartEmvResult(this.result, this.flowId);
    }
}
