/*
 * Runnable that tells the owner's listener no device was detected when run.
 */
package com.bbpos.command;

final class RefreshTask implements Runnable {
	private BBDeviceController owner;

	RefreshTask(BBDeviceController owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.listener.onNoDeviceDetected();
	}
}
