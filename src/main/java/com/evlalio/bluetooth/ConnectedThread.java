/*
 * Owns an open Bluetooth socket: run() reads it in a loop and the manager sends through write().
 * Each read is checked by handleFrame(). Short ACK/NAK frames are dispatched with their own code,
 * and everything else is dispatched with code 0 after marking the manager active. A read failure
 * posts a disconnect notice to the manager's handler, clears the connected flag, sets STATE_LOST,
 * closes the streams and ends the thread.
 */
package com.evlalio.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

class ConnectedThread extends Thread {
    private BluetoothSocket socket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    Timer timer = null;

    final BluetoothManager manager;

    public ConnectedThread(BluetoothManager manager, BluetoothSocket socket) {
        this.manager = manager;

        try {
            this.socket = socket;
            this.inputStream = socket.getInputStream();
            this.outputStream = socket.getOutputStream();
            this.timer = new Timer();
            // Starts a timer at once with a 50 ms period; its task waits for the manager's
            // connected flag, which run() sets before each read.
            this.timer.scheduleAtFixedRate(new ConnectionCheckTask(this), 0, 50);
        } catch (Exception e) {
            BluetoothManager.reportError(manager, "Can't get stream because of " + e.getMessage(),
                    BluetoothManager.ERROR_CONNECT);
        }
    }

    @Override
    public void run() {
        boolean handled = true;

        while (true) {
            manager.connected = true;
            byte[] buf = new byte[1024];
            try {
                int bytesRead = this.inputStream.read(buf);
                // At end of stream read() returns -1, so the array size is negative and the throw
                // takes the same disconnect path as an I/O error.
                byte[] bytesReceived = new byte[bytesRead];
                System.arraycopy(buf, 0, bytesReceived, 0, bytesRead);
                handled = this.handleFrame(bytesReceived, bytesRead);
                if (!handled) {
                    manager.state = manager.stateActive;
                    BluetoothManager.dispatchData(manager, bytesReceived, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                manager.handler.post(new DisconnectNotifyTask(this));
                manager.connected = false;
                manager.state = BluetoothManager.STATE_LOST;
                this.closeStreams();
                break;
            }
        }
    }

    public void closeStreams() {
        try {
            if (this.socket != null) {
                this.socket.close();
            }
            if (this.inputStream != null) {
                this.inputStream.close();
            }
            if (this.outputStream != null) {
                this.outputStream.close();
            }

        } catch (Exception e) {
        }

        this.socket = null;
        this.inputStream = null;
        this.outputStream = null;
    }

    /**
     * Returns false when the streams are closed or the write or flush throws; the error itself is
     * not reported.
     */
    public boolean write(byte[] data) {
        try {
            if (this.outputStream == null) {
                return false;
            }

            this.outputStream.write(data);
            this.outputStream.flush();
            return true;
        } catch (Exception e) {
        }

        return false;
    }

    // Frames of one or two bytes starting with ACK (0x06) or NAK (0x15) are dispatched on their own
    private boolean handleFrame(byte[] data, int len) {
        boolean handled = true;
        // Example: {0x06} or {0x06, 0x41} sets the active state and dispatches with code 6, {0x15}
        // dispatches with 21, and a three-byte frame returns false.
        if (len == 1 || len == 2) {
            if (data[0] == 0x6) {
                this.manager.state = this.manager.stateActive;
                BluetoothManager.dispatchData(this.manager, data, 6);
            } else if (data[0] == 0x15) {
                BluetoothManager.dispatchData(this.manager, data, 21);
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }

        return handled;
    }

}
