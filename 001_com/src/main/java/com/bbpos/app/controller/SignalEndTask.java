package com.bbpos.app.controller;

/**
 * Runnable that calls the listener's cancelBluetooth2 with no arguments.
 */
final class SignalEndTask implements Runnable
{
    private BBDeviceController owner;

    SignalEndTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        (owner.listener).cancelBluetooth2();
    }
}
