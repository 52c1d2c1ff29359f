/*
 * Runnable that makes its BluetoothConnection handle a disconnect with the BTv2-disconnected
 * notification, on whichever thread runs it.
 */
package com.bbpos.bluetooth;

final class DisconnectNotifyTask implements Runnable {
    private BluetoothConnection owner;

    DisconnectNotifyTask(BluetoothConnection owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.handleDisconnect(BtNotification.NotifyOnBTv2Disconnected);
    }
}
