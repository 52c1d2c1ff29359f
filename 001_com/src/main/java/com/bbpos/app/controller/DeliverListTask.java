package com.bbpos.app.controller;

import java.util.List;

/**
 * Runnable that hands one device list to the owner's listener; the list reference is passed
 * through as given.
 */
final class DeliverListTask implements Runnable
{
    private BBDeviceController owner;
    private final List<BluetoothDevice> devices;

    DeliverListTask(BBDeviceController owner, final List<BluetoothDevice> devices) {
        this.owner = owner;
        this.devices = devices;
    }

    @Override
    public final void run() {
        (owner.listener).notifyDeviceList(this.devices);
    }
}
