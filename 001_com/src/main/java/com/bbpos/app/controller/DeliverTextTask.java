package com.bbpos.app.controller;

/**
 * Runnable that hands one error string to the listener's e.
 */
final class DeliverTextTask implements Runnable
{
    private final String errorMsg;
    private BBDeviceController owner;

    DeliverTextTask(final BBDeviceController owner, final String errorMsg) {
        this.owner = owner;
        this.errorMsg = errorMsg;
    }

    @Override
    public final void run() {
        (owner.listener).e(this.errorMsg);
    }
}
