/*
 * Runnable that asks the owner's listener to clear the display, as CancelTask does.
 */
package com.bbpos.command;

final class PauseTask implements Runnable {
	private BBDeviceController owner;

	PauseTask(BBDeviceController owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.listener.onRequestClearDisplay();
	}
}
