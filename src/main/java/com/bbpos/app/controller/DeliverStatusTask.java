/*
 * Relays the boolean unchanged to onReturnEnableInputAmountResult; the listener is read from the
 * owner only when run executes, not at construction.
 */
package com.bbpos.app.controller;

/**
 * Runnable that hands one boolean to the listener's onReturnEnableInputAmountResult.
 */
final class DeliverStatusTask implements Runnable {
    private BBDeviceController owner;
    private final boolean status;

    DeliverStatusTask(BBDeviceController owner, final boolean status) {
        this.owner = owner;
        this.status = status;
    }

    @Override
    public final void run() {
        (owner.listener).onReturnEnableInputAmountResult(this.status);
    }
}
