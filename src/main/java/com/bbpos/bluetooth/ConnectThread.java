/*
 * Opens a classic Bluetooth socket on a background thread. Discovery is cancelled first, because
 * an ongoing discovery slows connecting. On failure, the connection mode is reset, the link is
 * torn down with a disconnect notification, the device is cleared and FAIL_TO_START_BTV2 is
 * reported. In both the failure and the success case, the owner's connect-thread reference is
 * cleared under BluetoothConnection.lock. A connected socket is passed to startBtV2 only if
 * owner.state is 4; otherwise it is closed.
 */
package com.bbpos.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Looper;

import java.io.IOException;

final class ConnectThread extends Thread {

    private BluetoothConnection owner;
    private BluetoothSocket socket;

    ConnectThread(BluetoothConnection owner, BluetoothSocket socket) {
        this.owner = owner;
        this.socket = socket;
    }

    @Override
    public final void run() {
        BluetoothConnection.log(this.owner, "[ConnectThread] [run] is main thread : " + (Looper.myLooper() == Looper.getMainLooper()));
        BluetoothConnection.log(this.owner, "[ConnectThread] [run] this : " + this);
        if(this.owner.adapter.isDiscovering()) {
            this.owner.adapter.cancelDiscovery();
        }

        try {
            BluetoothConnection.log(this.owner, "[ConnectThread] [run] bluetoothSocket.connect() begin");
            socket.connect();
            BluetoothConnection.log(this.owner, "[ConnectThread] [run] bluetoothSocket.connect() end");
            // One device model gets an extra 3 s pause after connecting, before the socket is
            // used.
            if(Build.MODEL.equalsIgnoreCase("T-Mobile myTouch Q")) {
                Thread.sleep(3000L);
            }
        } catch (Exception e) {
            BluetoothConnection.log(this.owner, "[ConnectThread] [run] bluetoothSocket.connect() exception e : " + e.getMessage());
            WisePadController.setConnectionMode(ConnectionType.NONE);
            this.owner.unregisterAndDisconnect(BtNotification.NotifyOnBTv2Disconnected);
            BluetoothConnection.clearDevice(this.owner, null);
            this.owner.controller.onError(ErrorCode.FAIL_TO_START_BTV2, "");

            synchronized(BluetoothConnection.lock) {
                BluetoothConnection.clearConnectThread(this.owner, null);
                return;
            }
        }

        synchronized(BluetoothConnection.lock) {
            BluetoothConnection.clearConnectThread(this.owner, null);
        }

        if(this.owner.state == 4) {
            this.owner.startBtV2(socket);
        } else {
            // The socket is closed because the connection moved to another state while connect()
            // was blocking, so nothing else will use it.
            try {
                socket.close();
            } catch (IOException e) {
                ;
            }
        }

    }


    /** Stops a connect attempt that is still running. */
    static void handleDisconnect(ConnectThread thread) {
        thread.interrupt();
    }
}
