package com.bbpos.app.controller;

/**
 * Runnable that hands one card number to the listener's onReturnEmvCardNumber.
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
        (owner.listener).onReturnEmvCardNumber(this.errorMsg);
    }
}
