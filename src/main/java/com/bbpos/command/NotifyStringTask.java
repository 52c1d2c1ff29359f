/*
 * Runnable that passes the stored string to the owner's listener as batch data when run.
 */
package com.bbpos.command;

final class NotifyStringTask implements Runnable {
	private BBDeviceController owner;
	private final String key;

	NotifyStringTask(BBDeviceController owner, String key) {
		this.owner = owner;
		this.key = key;
	}

	@Override
	public final void run() {
		owner.listener.onReturnBatchData(this.key);
	}
}
