/*
 * Holds a reference to the log array and passes that array, not a copy, to the static driver
 * listener when run.
 */
package com.bbpos.emvswipe;

/**
 * Forwards the transaction log array to the listener.
 */
final class EmvTransactionLogCallback implements Runnable {
    private final String[] transactionLogs;

    EmvTransactionLogCallback(EmvSwipeDriver controller, String[] transactionLogs) {
        this.transactionLogs = transactionLogs;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReturnEmvTransactionLog(transactionLogs);
    }
}
