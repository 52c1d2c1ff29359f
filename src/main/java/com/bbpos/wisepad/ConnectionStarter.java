/*
 * Runnable that opens the device link for the controller's current connection mode. For Bluetooth
 * 2, Bluetooth 4 and serial mode, it builds a new BBDeviceController with a DeviceHandler for the
 * shared controller instance and stores it in a static field. It then starts the matching
 * connection and sets the static newProtocol flag. Any other mode does nothing.
 */
package com.bbpos.wisepad;

import android.annotation.SuppressLint;

import com.bbpos.app.controller.BBDeviceController;
import com.bbpos.controller.DeviceConfig;

final class ConnectionStarter
  implements Runnable
{
  private WisePadController controller;

  ConnectionStarter(WisePadController controller)
  {
    this.controller = controller;
  }

  @SuppressLint({"NewApi"})
  public final void run()
  {
	  if(this.controller.getConnectionMode() == WisePadController.ConnectionMode.BLUETOOTH_2)
		{
			WisePadController.bbDeviceController = new BBDeviceController(WisePadController.context, new DeviceHandler(WisePadController.instance));
			
			// BTv2 preparation must finish before connectBluetooth2 uses the device and socket from
			// BluetoothLink.
			WisePadController.bluetoothController.prepareBTv2Connection();
			WisePadController.bbDeviceController.connectBluetooth2(BluetoothLink.btv2Device, BluetoothLink.btv2Socket);
			
			WisePadController.newProtocol = true;
		}
		else if(this.controller.getConnectionMode() == WisePadController.ConnectionMode.BLUETOOTH_4)
		{
			WisePadController.bbDeviceController = new BBDeviceController(WisePadController.context, new DeviceHandler(WisePadController.instance));

			DeviceConfig localDeviceConfig = WisePadController.bluetoothController.getBTv4Config();
			
			// When no BTv4 config is available, the run stops here. The newly built controller
			// stays stored but unconnected, and newProtocol is left unchanged.
			if (localDeviceConfig == null)
				return;
			
			WisePadController.bbDeviceController.connectBluetooth4(WisePadController.bluetoothController.btv4Gatt, WisePadController.bluetoothController.btv4Characteristic, localDeviceConfig, BluetoothLink.btv4Lock);
			
			WisePadController.newProtocol = true;
		}
		else if(this.controller.getConnectionMode() == WisePadController.ConnectionMode.SERIAL) {
			// In this branch the flag is set before the controller is built, which is the reverse
			// of the Bluetooth branches.
			WisePadController.newProtocol = true;
			
			WisePadController.bbDeviceController = new BBDeviceController(WisePadController.context, new DeviceHandler(WisePadController.instance));
			WisePadController.bbDeviceController.startSerialMode();
		}
  }
}
