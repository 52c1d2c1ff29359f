package com.bbpos.app.controller;

/**
 * Runnable that hands a string array to the listener's onReturnEmvTransactionLog.
 */
final class DeliverArrayTask implements Runnable
{
    private BBDeviceController owner;
    private final String[] values;

    DeliverArrayTask(BBDeviceController owner, final String[] values) {
        this.owner = owner;
        this.values = values;
    }

    @Override
    public final void run() {
        (owner.listener).onReturnEmvTransactionLog(this.values);
    }
}
