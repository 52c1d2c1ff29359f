/*
 * Runnable that tells the owner's listener the device was reset when run.
 */
package com.bbpos.command;

final class ResetTask implements Runnable {
	private BBDeviceController owner;

	ResetTask(BBDeviceController owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.listener.onDeviceReset();
	}
}
