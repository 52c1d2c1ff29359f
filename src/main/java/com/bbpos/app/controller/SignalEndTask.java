package com.bbpos.app.controller;

/**
 * Runnable that calls the listener's onSerialDisconnected with no arguments.
 */
final class SignalEndTask implements Runnable
{
    private BBDeviceController owner;

    SignalEndTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        (owner.listener).onSerialDisconnected();
    }
}
