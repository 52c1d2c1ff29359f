/*
 * Runnable that ReadThread starts after a read failure: it makes the connection handle a BTv2
 * disconnect and then closes its GATT, in that order.
 */
package com.bbpos.bluetooth;

final class ReadErrorTask implements Runnable {
    private ReadThread owner;

    ReadErrorTask(ReadThread thread) {
        this.owner = thread;
    }

    @Override
    public final void run() {
        this.owner.owner.handleDisconnect(BtNotification.NotifyOnBTv2Disconnected);
        this.owner.owner.closeGatt();
    }
}
