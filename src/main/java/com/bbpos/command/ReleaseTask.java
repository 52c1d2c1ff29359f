/*
 * Runnable that tells the owner's listener the reader is ready when run.
 */
package com.bbpos.command;

final class ReleaseTask implements Runnable {
	private BBDeviceController owner;

	ReleaseTask(BBDeviceController owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.listener.onReaderReady();
	}

}
