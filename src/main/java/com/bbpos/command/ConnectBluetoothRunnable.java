/*
 * Builds the shared WisePadController with a DeviceListenerAdapter wrapping the owner and stores
 * it in BBDeviceController.currentDevice. It then starts a connection that depends on the owner's
 * current mode. For BLUETOOTH_2 it hands the holder's device and socket to connectBtV2. For
 * BLUETOOTH_4 it hands the gatt, characteristic, transaction and lock to connectBtV4. Any other
 * mode does nothing.
 */
package com.bbpos.command;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import com.bbpos.bluetooth.WisePadController;

final class ConnectBluetoothRunnable implements Runnable {

    private BBDeviceController owner;

    ConnectBluetoothRunnable(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Classic mode stores the shared controller, then connects with the holder's device and
        // socket.
        if (owner.getCurrentMode() == BBDeviceController.ConnectionType.BLUETOOTH_2) {
            // The chained assignment stores the instance in the static field and keeps it in a
            // local variable for connectBtV2.
            WisePadController device = BBDeviceController.currentDevice = WisePadController.getInstance(owner.applicationContext, new DeviceListenerAdapter(owner));
            ConfigHolder config = owner.bluetoothController;
            device.connectBtV2(config.device, config.socket);
            return;
        }
        if (owner.getCurrentMode() == BBDeviceController.ConnectionType.BLUETOOTH_4) {
            // The shared controller is replaced even when the transaction check below ends the run
            // without connecting.
            BBDeviceController.currentDevice = WisePadController.getInstance(owner.applicationContext, new DeviceListenerAdapter(owner));
            // Without a transaction from the holder no connection is attempted
            Transaction transaction;
            if ((transaction = owner.bluetoothController.getTransaction()) == null) {
                return;
            }
            WisePadController device = BBDeviceController.currentDevice;
            ConfigHolder config = owner.bluetoothController;
            device.connectBtV4(config.gatt, config.characteristic, transaction, config.lock);
        }
    }
}
