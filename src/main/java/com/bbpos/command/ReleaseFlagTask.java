/*
 * Runnable that reports command completion to the owner's listener with the stored flag inverted,
 * so true is passed as false.
 */
package com.bbpos.command;

final class ReleaseFlagTask implements Runnable {
	private BBDeviceController owner;
	private final boolean flag;

	ReleaseFlagTask(BBDeviceController owner, boolean flag) {
		this.owner = owner;
		this.flag = flag;
	}

	@Override
	public final void run() {
		owner.listener.onCommandCompleted(!this.flag);
	}
}
