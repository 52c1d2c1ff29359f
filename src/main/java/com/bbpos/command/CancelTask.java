/*
 * Runnable that asks the owner's listener to clear the display when run.
 */
package com.bbpos.command;

final class CancelTask implements Runnable {
	private BBDeviceController owner;

	CancelTask(BBDeviceController owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.listener.onRequestClearDisplay();
	}
}
