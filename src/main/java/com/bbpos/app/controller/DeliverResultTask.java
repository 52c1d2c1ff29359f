package com.bbpos.app.controller;

import com.bbpos.app.controller.BBDeviceController.TransactionEvent;

/**
 * Runnable that hands a mapped transaction event, which may be null, to the listener's
 * onReturnTransactionResult.
 */
final class DeliverResultTask implements Runnable
{
    private BBDeviceController owner;
    private final TransactionEvent result;

    DeliverResultTask(BBDeviceController owner, final TransactionEvent result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public final void run() {
        (owner.listener).onReturnTransactionResult(this.result);
    }
}
