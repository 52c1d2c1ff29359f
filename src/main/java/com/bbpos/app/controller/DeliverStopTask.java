/*
 * Relays the boolean unchanged to onReturnPowerOffIccResult; the listener is read from the owner
 * only when run executes, not at construction.
 */
package com.bbpos.app.controller;

/**
 * Runnable that hands one boolean to the listener's onReturnPowerOffIccResult.
 */
final class DeliverStopTask implements Runnable {
    private BBDeviceController owner;
    private final boolean enabled;

    DeliverStopTask(BBDeviceController owner, final boolean enabled) {
        this.owner = owner;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        (this.owner.listener).onReturnPowerOffIccResult(this.enabled);
    }
}
