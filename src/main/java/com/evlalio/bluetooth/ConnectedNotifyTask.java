/*
 * Runnable that calls onConnected() on the manager's listener, reading the listener when it runs
 * and skipping the call if none is set.
 */
package com.evlalio.bluetooth;

class ConnectedNotifyTask implements Runnable {

    final BluetoothManager manager;

    ConnectedNotifyTask(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        final BluetoothListener l = this.manager.listener;
        if (l != null) {
            l.onConnected();
        }
    }

}
