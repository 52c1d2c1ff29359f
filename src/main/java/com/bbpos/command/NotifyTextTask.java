/*
 * Runnable that, when run, passes the stored string to the owner's listener through
 * onReturnViposApduResult.
 */
package com.bbpos.command;

final class NotifyTextTask implements Runnable {
	private BBDeviceController owner;
	private final String key;

	NotifyTextTask(BBDeviceController owner, String key) {
		this.owner = owner;
		this.key = key;
	}

	@Override
	public final void run() {
		owner.listener.onReturnViposApduResult(this.key);
	}
}
