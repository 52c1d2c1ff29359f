/*
 * Runnable that asks the owner's listener for final confirmation when run.
 */
package com.bbpos.command;

final class UpdateTask implements Runnable {
	private BBDeviceController owner;

	UpdateTask(BBDeviceController owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.listener.onRequestFinalConfirm();
	}
}
