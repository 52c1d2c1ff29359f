/*
 * Runnable that, when run, reports the stored flag to the owner's listener as a change in device
 * plug state.
 */
package com.bbpos.command;

final class SetHeadsetFlagTask implements Runnable {
	private BBDeviceController owner;
	private final boolean flag;

	SetHeadsetFlagTask(BBDeviceController owner, boolean flag) {
		this.owner = owner;
		this.flag = flag;
	}

	@Override
	public final void run() {
		owner.listener.onDevicePlugStateChanged(this.flag);
	}
}
