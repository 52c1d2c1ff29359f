/*
 * Runnable that reports the stored flag to the owner's listener as the display-completed result
 * when run.
 */
package com.bbpos.command;

final class ApplyFlagTask implements Runnable {
	private BBDeviceController owner;
	private final boolean flag;

	ApplyFlagTask(BBDeviceController owner, boolean flag) {
		this.owner = owner;
		this.flag = flag;
	}

	@Override
	public final void run() {
		owner.listener.onDisplayCompleted(this.flag);
	}

}
