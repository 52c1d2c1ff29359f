/*
 * Runnable that passes the stored string to the owner's listener as reversal data when run.
 */
package com.bbpos.command;

final class SendStringTask implements Runnable {
	private BBDeviceController owner;
	private final String key;

	SendStringTask(BBDeviceController owner, String key) {
		this.owner = owner;
		this.key = key;
	}

	@Override
	public final void run() {
		owner.listener.onReturnReversalData(this.key);
	}
}
