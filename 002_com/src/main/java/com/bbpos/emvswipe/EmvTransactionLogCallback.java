package com.bbpos.emvswipe;

/**
 * Forwards the transaction log array to the listener.
 */
final class EmvTransactionLogCallback implements Runnable {
    private final String[] transactionLogs;

    EmvTransactionLogCallback(EmvSwipeControllerImpl controller, String[] transactionLogs) {
        this.transactionLogs = transactionLogs;
    }

    @Override
    public final void run() {
        EmvSwipeControllerImpl.listener.onReturnEmvTransactionLog(transactionLogs);
    }
}
