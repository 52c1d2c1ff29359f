/*
 * Runnable that, when run, reports the stored flag to the owner's listener as a change in
 * accessory state.
 */
package com.bbpos.command;

final class SetFlagOnlyTask implements Runnable {
	private BBDeviceController owner;
	private final boolean flag;

	SetFlagOnlyTask(BBDeviceController owner, boolean flag) {
		this.owner = owner;
		this.flag = flag;
	}

	@Override
	public final void run() {
		owner.listener.onAccessoryStateChanged(this.flag);
	}
}
