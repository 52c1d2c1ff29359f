package com.bbpos.app.controller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.bbpos.controller.DeviceConfig;

import java.util.UUID;

/**
 * Starts and stops the controller's Bluetooth links on the sockets and GATT objects the host app
 * opened, and keeps the Bluetooth 4.0 link's receive stream for a later hand-over.
 */
final class BluetoothManager {
    /** The reader's write characteristic: each frame goes in one write that the GATT callback confirms. */
    static final UUID characteristicUuid = UUID.fromString("0000FFA2-0000-1000-8000-00805F9B34FB");
    private final BBDeviceController owner;
    private DeviceConfig deviceConfig;

    BluetoothManager(Context context, BBDeviceController owner) {
        this.owner = owner;
    }

    void connectBluetooth2(BluetoothDevice device, BluetoothSocket socket) {
        // A null device makes the second argument false. The socket is passed on as it is.
        owner.startBluetooth2(socket, device != null);
    }

    void connectBluetooth4(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, DeviceConfig config, Object lock) {
        // The config is kept for a later hand-over and cleared on stop. getDeviceConfig is null
        // when no Bluetooth 4.0 link is running.
        deviceConfig = config;
        owner.startBluetooth4Command(gatt, characteristic, config, false, lock);
    }

    void stopBluetooth2() {
        owner.stopBluetooth2();
    }

    void stopBluetooth4() {
        deviceConfig = null;
        owner.stopBluetooth4();
    }

    DeviceConfig getDeviceConfig() {
        return deviceConfig;
    }
}
