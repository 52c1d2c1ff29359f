package com.bbpos.app.controller;

/**
 * Runnable that hands a string array to the listener's onReturnEmvLoadLog.
 */
final class DeliverStringArrayTask implements Runnable {
    private BBDeviceController owner;
    private final String[] values;

    DeliverStringArrayTask(BBDeviceController owner, final String[] values) {
        this.owner = owner;
        this.values = values;
    }

    @Override
    public final void run() {
        (this.owner.listener).onReturnEmvLoadLog(this.values);
    }
}
