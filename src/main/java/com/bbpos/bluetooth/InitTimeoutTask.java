/*
 * Initialization watchdog. After 1 s, if owner.awaitingResponse is still set, it sends a fixed
 * frame once. After 4 s more (5 s in total), if the owner is still waiting, it logs, resets the
 * connection mode, disconnects with an error notification and clears the device. An interrupt only
 * shortens the current wait.
 */
package com.bbpos.bluetooth;

final class InitTimeoutTask implements Runnable {
    private BluetoothConnection owner;

    InitTimeoutTask(BluetoothConnection owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            ;
        }

        if(owner.awaitingResponse) {
            owner.sendBluetoothData(ByteUtil.hexToBytes("5507003F0000000101B8"));
        }

        try {
            Thread.sleep(4000L);
        } catch (Exception e) {
            ;
        }

        if(owner.awaitingResponse) {
            BluetoothConnection.log(owner, "[initialize] Initialization take too long. Stop");
            WisePadController.setConnectionMode(ConnectionType.NONE);
            owner.unregisterAndDisconnect(BtNotification.NotifyOnError);
            BluetoothConnection.clearDevice(owner, null);
        }

    }
}
