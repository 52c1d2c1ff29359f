/*
 * Opens a Bluetooth socket to one remote device and connects it on a background thread. The
 * constructor creates the socket, on channel 1 through reflection when this phone's Build.MODEL
 * contains "HTC" and through the manager otherwise. run() stops discovery, blocks in connect() and
 * hands the open socket to the manager to start the connected phase. On any failure run() closes
 * the socket, clears the manager's connecting flag and reports ERROR_CONNECT with the device name
 * and the cause.
 */
package com.evlalio.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.lang.reflect.Method;

class ConnectThread extends Thread {
    private BluetoothSocket socket;
    private BluetoothDevice device;

    final BluetoothManager manager;

    public ConnectThread(BluetoothManager manager, BluetoothDevice device) {
        this.manager = manager;

        try {
            BluetoothSocket tmp = null;
            String model = Build.MODEL;
            if (model != null) {
                if (model.toUpperCase().contains("HTC")) {
                    // On HTC devices the socket is created on channel 1 through reflection
                    Method m = device.getClass().getMethod("createRfcommSocket", new Class[] {
                        int.class
                    });
                    tmp = (BluetoothSocket)m.invoke(device, 1);
                } else {
                    tmp = BluetoothManager.createSocket(this.manager, device);
                }
            } else {
                tmp = BluetoothManager.createSocket(this.manager, device);
            }

            this.socket = tmp;
            this.device = device;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            // Discovery is stopped first because a running scan slows down the connect attempt.
            this.manager.adapter.cancelDiscovery();
            this.socket.connect();
            BluetoothManager.startConnectedThread(this.manager, this.socket);
        } catch (Exception e) {
            this.closeSocket();
            this.manager.connecting = false;
            String name = "<NULL>";
            if (this.device != null) {
                name = this.device.getName();
            }
            BluetoothManager.reportError(this.manager, "Failed to connect "
                    + name
                    + " because of "
                    + e.getMessage(), BluetoothManager.ERROR_CONNECT);
        }
    }

    public void closeSocket() {
        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (Exception e) {
        }

        this.socket = null;
    }

}
