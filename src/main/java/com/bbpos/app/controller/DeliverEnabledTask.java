/*
 * Relays the boolean unchanged to onReturnUpdateCAPKResult; the listener is looked up on the owner
 * when run executes, not when the task is built.
 */
package com.bbpos.app.controller;

/**
 * Runnable that hands one boolean to the listener's onReturnUpdateCAPKResult.
 */
final class DeliverEnabledTask implements Runnable {
    private BBDeviceController owner;
    private final boolean enabled;

    DeliverEnabledTask(BBDeviceController owner, final boolean enabled) {
        this.owner = owner;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        (this.owner.listener).onReturnUpdateCAPKResult(this.enabled);
    }
}
