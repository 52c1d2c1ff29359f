/*
 * Hands a transaction log string, stored at construction, to the static listener in EmvSwipeDriver
 * when run.
 */
package com.bbpos.emvswipe;

final class TransactionLogCallback implements Runnable {
    private final String log;

    TransactionLogCallback(EmvSwipeDriver controller, String log) {
        this.log = log;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReturnTransactionLog(log);
    }
}
