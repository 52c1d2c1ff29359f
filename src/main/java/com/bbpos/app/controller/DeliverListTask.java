package com.bbpos.app.controller;

import java.util.List;

/**
 * Runnable that hands one CAPK list to the owner's listener; the list reference is passed
 * through as given.
 */
final class DeliverListTask implements Runnable
{
    private BBDeviceController owner;
    private final List<CardRecord> devices;

    DeliverListTask(BBDeviceController owner, final List<CardRecord> devices) {
        this.owner = owner;
        this.devices = devices;
    }

    @Override
    public final void run() {
        (owner.listener).onReturnCAPKList(this.devices);
    }
}
