/*
 * Runnable that, when run, passes the stored double to the owner's listener as an auto-config
 * progress update.
 */
package com.bbpos.command;

final class SetValueTask implements Runnable {
	private BBDeviceController owner;
	private final double value;

	SetValueTask(BBDeviceController owner, double value) {
		this.owner = owner;
		this.value = value;
	}

	@Override
	public final void run() {
		owner.listener.onAutoConfigProgressUpdate(this.value);
	}
}
