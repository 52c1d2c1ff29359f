/*
 * Runnable that opens a device link for the controller's connection type. For classic Bluetooth it
 * creates a DeviceLink with a ConnectionCallback, stores it in the static activeDevice field and
 * calls connect with no device or socket. For Bluetooth low energy it does the same, but first
 * fetches a DeviceConfig from the Bluetooth connector and connects with it. Any other connection
 * type does nothing.
 */
package com.bbpos.callback;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.bbpos.callback.BBDeviceController.ConnectionType;
import com.bbpos.device.DeviceLink;

final class ConnectTask implements Runnable {
   private BBDeviceController controller;

   ConnectTask(BBDeviceController controller) {
      this.controller = controller;
   }

   @Override
   public final void run() {
      if(this.controller.getConnectionType() == ConnectionType.BLUETOOTH_2) {
         DeviceLink link = DeviceLink.create(this.controller.appContext, new ConnectionCallback(this.controller));
         BBDeviceController.activeDevice = link;
         BluetoothConnector connector = this.controller.bluetoothController;
         BluetoothConnector sameConnector = this.controller.bluetoothController;
         link.connect((BluetoothDevice)null, (BluetoothSocket)null);
      } else if(this.controller.getConnectionType() == ConnectionType.BLUETOOTH_4) {
         DeviceLink link = DeviceLink.create(this.controller.appContext, new ConnectionCallback(this.controller));
         BBDeviceController.activeDevice = link;
         DeviceConfig config = this.controller.bluetoothController.getDeviceConfig();
         // With no config, the new link stays in activeDevice but no connect call is made.
         if(config == null) {
            return;
         }

         DeviceLink activeLink = BBDeviceController.activeDevice;
         BluetoothConnector connector = this.controller.bluetoothController;
         BluetoothConnector sameConnector = this.controller.bluetoothController;
         activeLink.connectLowEnergy(null, null, config, null);
         return;
      }

   }
}
