/*
 * Runnable that, when run, hands the stored flag and string to the owner's listener as the
 * auto-config completion result.
 */
package com.bbpos.command;

final class SendFlagKeyTask implements Runnable {
	private BBDeviceController owner;
	private final boolean flag;
	private final String key;

	SendFlagKeyTask(BBDeviceController owner, boolean flag, String key) {
		this.owner = owner;
		this.flag = flag;
		this.key = key;
	}

	@Override
	public final void run() {
		owner.listener.onAutoConfigCompleted(this.flag, this.key);
	}
}
