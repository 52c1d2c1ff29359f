package com.bbpos.app.controller;

/**
 * Runnable that calls the listener's onSerialConnected with no arguments.
 */
final class SignalDoneTask implements Runnable
{
    private BBDeviceController owner;

    SignalDoneTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        (owner.listener).onSerialConnected();
    }
}
