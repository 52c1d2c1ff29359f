/*
 * When run, calls onBtv4Connected on the owner's listener with no arguments. The listener is read
 * from the owner at run time, not at construction.
 */
package com.bbpos.command;

import android.bluetooth.BluetoothDevice;

final class ConnectDeviceRunnable implements Runnable {

    private BBDeviceController owner;
    private final BluetoothDevice device;

    ConnectDeviceRunnable(BBDeviceController owner, BluetoothDevice device) {
        this.owner = owner;
        this.device = device;
    }

    @Override
    public final void run() {
        BBDeviceController.ReaderHandler handler = owner.listener;
        BluetoothDevice device = this.device;
        owner.listener.onBtv4Connected();
    }
}
