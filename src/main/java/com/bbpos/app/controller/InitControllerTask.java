/*
 * Runnable that, by the owner's current mode, builds the shared static WisePad controller with a
 * listener bridge to the owner and starts its Bluetooth link: classic mode starts with null socket
 * arguments, low-energy mode connects through GATT with the Bluetooth manager's device config, and
 * any other mode does nothing.
 */
package com.bbpos.app.controller;

import com.bbpos.app.controller.BBDeviceController.DeviceMode;
import com.bbpos.controller.DeviceConfig;
import com.bbpos.wisepad.WisePadController;

final class InitControllerTask implements Runnable
{
    private BBDeviceController owner;

    InitControllerTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (this.owner.getCurrentMode() == DeviceMode.BLUETOOTH_2) {
            BBDeviceController.wisePadController = WisePadController.getInstance(this.owner.context, new ControllerListenerBridge(this.owner));
            BluetoothManager firstManager = this.owner.bluetoothManager;
            BluetoothManager secondManager = this.owner.bluetoothManager;
            BBDeviceController.wisePadController.startBTv2WithSocket(null, null);
        }
        else if (this.owner.getCurrentMode() == DeviceMode.BLUETOOTH_4) {
            BBDeviceController.wisePadController = WisePadController.getInstance(this.owner.context, new ControllerListenerBridge(this.owner));
            DeviceConfig config;
            // With no device config the task returns before connecting, yet the static controller
            // built just above stays assigned.
            if ((config = this.owner.bluetoothManager.getDeviceConfig()) == null) {
                return;
            }
            BBDeviceController.wisePadController.connectBTv4WithGatt(null, null, config, null);
        }
    }
}
