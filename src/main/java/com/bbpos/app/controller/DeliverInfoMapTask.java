/*
 * Relays the Integer-keyed table, as the same reference, to onReturnViposBatchExchangeApduResult;
 * the listener is read from the owner only when run executes, not when the task is built.
 */
package com.bbpos.app.controller;

import java.util.Hashtable;

/**
 * Runnable that hands an integer-keyed table to the listener's onReturnViposBatchExchangeApduResult.
 */
final class DeliverInfoMapTask implements Runnable
{
    private BBDeviceController owner;
    private final Hashtable<Integer, String> table;

    DeliverInfoMapTask(BBDeviceController owner, final Hashtable<Integer, String> table) {
        this.owner = owner;
        this.table = table;
    }

    @Override
    public final void run() {
        (owner.listener).onReturnViposBatchExchangeApduResult(this.table);
    }
}
