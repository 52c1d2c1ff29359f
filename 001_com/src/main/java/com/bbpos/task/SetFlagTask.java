/*
 * Sets a device flag. With sessionOpen set it goes through swipeDevice.setEnabled; otherwise it
 * sends a one-byte command-36 frame and posts DEVICE_BUSY if the send fails.
 */
package com.bbpos.task;

import com.bbpos.task.DeviceEvents.ErrorCode;

final class SetFlagTask implements Runnable {
	private boolean enabled;
	private EmvSwipeController2 host;
	
	SetFlagTask(final EmvSwipeController2 controller, final boolean enabled) {
		host = controller;
		this.enabled = enabled;
	}
	
	public final void run() {
		if (!host.ensureResponse()) return;
		if (EmvSwipeController2.sessionOpen) {
			EmvSwipeController2.swipeDevice.setEnabled(enabled);
		} else {
			// The frame byte is the opposite of the flag: enabled true sends 0, and false sends 1.
			if (enabled) {
				if (!EmvSwipeController2.sendCommand(new Frame((byte) 36, new byte[] {0}))) {
					host.postError(ErrorCode.DEVICE_BUSY);
				}
			} else {
				if (!EmvSwipeController2.sendCommand(new Frame((byte) 36, new byte[] {1}))) {
					host.postError(ErrorCode.DEVICE_BUSY);
				}
			}
		}
	}
}
