/*
 * Runnable that, when run, notifies the owner's listener of a Bluetooth 2 detection only if the
 * stored session type is BLUETOOTH_2; any other type does nothing.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.SessionType;

final class SendSessionTypeTask implements Runnable {
	private BBDeviceController owner;
	private final SessionType kind;
	private final String key;

	SendSessionTypeTask(BBDeviceController owner, SessionType kind, String key) {
		this.owner = owner;
		this.kind = kind;
		this.key = key;
	}

	@Override
	public final void run() {
		{ if (this.kind == BBDeviceController.SessionType.BLUETOOTH_2) { owner.listener.onBtv2Detected(); } }
	}
}
