package com.evlalio.bluetooth;

/**
 * Runnable posted by the reading thread when its loop ends; it calls onDisconnected() on the
 * manager's current listener, if one is set.
 */
class DisconnectNotifyTask implements Runnable {

    final ConnectedThread connectedThread;

    DisconnectNotifyTask(ConnectedThread connectedThread) {
        this.connectedThread = connectedThread;
    }

    @Override
    public void run() {
        BluetoothListener l = this.connectedThread.manager.listener;
        if (l != null) {
            l.onDisconnected();
        }
    }

}
