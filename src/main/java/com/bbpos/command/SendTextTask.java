/*
 * Runnable that passes the stored string to the owner's listener as the EMV card number when run.
 */
package com.bbpos.command;

final class SendTextTask implements Runnable {
	private BBDeviceController owner;
	private final String key;

	SendTextTask(BBDeviceController owner, String key) {
		this.owner = owner;
		this.key = key;
	}

	@Override
	public final void run() {
		owner.listener.onReturnEmvCardNumber(this.key);
	}
}
