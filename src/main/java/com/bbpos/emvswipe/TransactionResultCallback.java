/*
 * Captures a transaction result with its info table and, when run, delivers both to
 * EmvSwipeDriver's static listener; the table is held by reference, so changes made to it before
 * run are seen.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

/**
 * Passes the transaction result and its info table together.
 */
final class TransactionResultCallback implements Runnable {
    private final EmvSwipeController.TransactionResult result;
    private final Hashtable info;

    TransactionResultCallback(EmvSwipeDriver controller, EmvSwipeController.TransactionResult result, Hashtable info) {
        this.result = result;
        this.info = info;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReturnTransactionResult(result, info);
    }
}
