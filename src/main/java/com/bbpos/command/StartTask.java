/*
 * Runnable that tells the owner's listener the reader connected when run.
 */
package com.bbpos.command;

final class StartTask implements Runnable {
	private BBDeviceController owner;

	StartTask(BBDeviceController owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.listener.onReaderConnected();
	}
}
