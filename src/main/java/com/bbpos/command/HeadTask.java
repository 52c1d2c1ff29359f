/*
 * Runnable that tells the owner's listener the device entered standby mode.
 */
package com.bbpos.command;

final class HeadTask implements Runnable {
	private BBDeviceController owner;

	HeadTask(BBDeviceController owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.listener.onEnterStandbyMode();
	}
}
