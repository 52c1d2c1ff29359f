package com.bbpos.app.controller;

/**
 * Runnable that hands the online process TLV to the listener's onRequestOnlineProcess.
 */
final class DeliverStringTask implements Runnable
{
    private BBDeviceController owner;
    private final String message;

    DeliverStringTask(BBDeviceController owner, final String message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public final void run() {
        (owner.listener).onRequestOnlineProcess(this.message);
    }
}
