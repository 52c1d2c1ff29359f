/*
 * Relays the boolean unchanged to onReturnDisableInputAmountResult; the listener is read from the
 * owner only when run executes, not at construction.
 */
package com.bbpos.app.controller;

/**
 * Runnable that hands one boolean to the listener's onReturnDisableInputAmountResult.
 */
final class DeliverFlagTask implements Runnable {
    private BBDeviceController owner;
    private final boolean state;

    DeliverFlagTask(BBDeviceController owner, final boolean state) {
        this.owner = owner;
        this.state = state;
    }

    @Override
    public final void run() {
        (this.owner.listener).onReturnDisableInputAmountResult(this.state);
    }
}
