/*
 * Runnable that, when run, passes the captured device to the shared listener's
 * onBluetoothDeviceFound; the controller argument is not stored.
 */
package com.bbpos.bluetooth;

import android.bluetooth.BluetoothDevice;

final class DeferredDeviceCall implements Runnable {
    private final BluetoothDevice device;

    DeferredDeviceCall(WisePadController controller, BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public final void run() {
        WisePadController.listener.onBluetoothDeviceFound(device);
    }
}
