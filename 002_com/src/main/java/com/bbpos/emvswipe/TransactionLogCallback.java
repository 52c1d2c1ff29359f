package com.bbpos.emvswipe;

/**
 * Forwards the log string to the listener.
 */
final class TransactionLogCallback implements Runnable {
    private final String log;

    TransactionLogCallback(EmvSwipeControllerImpl controller, String log) {
        this.log = log;
    }

    @Override
    public final void run() {
        EmvSwipeControllerImpl.listener.onReturnTransactionLog(log);
    }
}
