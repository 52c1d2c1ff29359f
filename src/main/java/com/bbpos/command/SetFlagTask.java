/*
 * Runnable that reports the stored flag to the owner's listener as a Bluetooth state change when
 * run.
 */
package com.bbpos.command;

final class SetFlagTask implements Runnable {
	private BBDeviceController owner;
	private final boolean flag;

	SetFlagTask(BBDeviceController owner, boolean flag) {
		this.owner = owner;
		this.flag = flag;
	}

	@Override
	public final void run() {
		owner.listener.onBluetoothStateChanged(this.flag);
	}

}
