package com.evlalio.bluetooth;

import java.util.TimerTask;

/**
 * Timer task that waits until the manager reports connected, then calls checkConnection() once and
 * cancels the thread's timer so it stops firing.
 */
class ConnectionCheckTask extends TimerTask {
    final ConnectedThread connectedThread;

    ConnectionCheckTask(ConnectedThread connectedThread) {
        this.connectedThread = connectedThread;
    }

    @Override
    public void run() {
        if (connectedThread.manager.connected) {
            this.connectedThread.manager.checkConnection();
            this.connectedThread.timer.cancel();
        }
    }

}
