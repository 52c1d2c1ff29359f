/*
 * Runnable that reports the stored flag to the owner's listener through its device-here callback
 * when run.
 */
package com.bbpos.command;

final class NotifyFlagTask implements Runnable {
	private BBDeviceController owner;
	private final boolean flag;

	NotifyFlagTask(BBDeviceController owner, boolean flag) {
		this.owner = owner;
		this.flag = flag;
	}

	@Override
	public final void run() {
		owner.listener.onDeviceHere(this.flag);
	}
}
