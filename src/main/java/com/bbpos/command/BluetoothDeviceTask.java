/*
 * Runnable that, when run, notifies the owner's listener of a Bluetooth 2 connection through a
 * call that takes no arguments.
 */
package com.bbpos.command;

import android.bluetooth.BluetoothDevice;

final class BluetoothDeviceTask implements Runnable {
	private BBDeviceController owner;
	private final BluetoothDevice device;

	BluetoothDeviceTask(BBDeviceController owner, BluetoothDevice device) {
		this.owner = owner;
		this.device = device;
	}

	@Override
	public final void run() {
		owner.listener.onBtv2Connected();
	}

}
