/*
 * Runnable that notifies the owner's listener of a Bluetooth 2 disconnection when run.
 */
package com.bbpos.command;

final class CheckTask implements Runnable {
	private BBDeviceController owner;

	CheckTask(BBDeviceController owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.listener.onBtv2Disconnected();
	}
}
