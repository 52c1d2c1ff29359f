package com.bbpos.command;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import com.bbpos.bluetooth.WisePadController;

/**
 * Runnable that opens a Bluetooth connection matching the owner's current mode; any other mode
 * does nothing.
 */
final class ConnectBluetoothRunnable implements Runnable {

    private BBDeviceController owner;

    ConnectBluetoothRunnable(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Classic mode stores the shared controller, then connects with no explicit device or
        // socket.
        if (owner.getCurrentMode() == BBDeviceController.ConnectionType.BLUETOOTH_2) {
            WisePadController device = BBDeviceController.currentDevice = WisePadController.getInstance(owner.applicationContext, new DeviceListenerAdapter(owner));
            ConfigHolder config = owner.bluetoothController;
            ConfigHolder config1 = owner.bluetoothController;
            device.connectBtV2((BluetoothDevice) null, (BluetoothSocket) null);
            return;
        }
        // Low-energy mode replaces the shared controller even when no transaction follows.
        if (owner.getCurrentMode() == BBDeviceController.ConnectionType.BLUETOOTH_4) {
            BBDeviceController.currentDevice = WisePadController.getInstance(owner.applicationContext, new DeviceListenerAdapter(owner));
            // Without a transaction from the holder no connection is attempted
            Transaction transaction;
            if ((transaction = owner.bluetoothController.getTransaction()) == null) {
                return;
            }
            WisePadController device = BBDeviceController.currentDevice;
            ConfigHolder config = owner.bluetoothController;
            ConfigHolder config1 = owner.bluetoothController;
            // The transaction is the only argument passed; device and other parameters stay null.
            device.connectBtV4(null, null, transaction, null);
        }
    }
}
