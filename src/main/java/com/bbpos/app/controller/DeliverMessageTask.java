package com.bbpos.app.controller;

/**
 * Runnable that hands one string to the listener's f.
 */
final class DeliverMessageTask implements Runnable
{
    private BBDeviceController owner;
    private final String result;

    DeliverMessageTask(BBDeviceController owner, final String result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public final void run() {
        (this.owner.listener).f(this.result);
    }
}
