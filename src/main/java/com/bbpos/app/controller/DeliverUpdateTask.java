package com.bbpos.app.controller;

/**
 * Runnable that hands one string to the listener's onReturnReversalData.
 */
final class DeliverUpdateTask implements Runnable
{
    private BBDeviceController owner;
    private final String echo;

    DeliverUpdateTask(BBDeviceController owner, final String echo) {
        this.owner = owner;
        this.echo = echo;
    }

    @Override
    public final void run() {
        (owner.listener).onReturnReversalData(this.echo);
    }
}
