/*
 * Cancels the current device command. With sessionOpen set it calls swipeDevice.cancelCommand();
 * otherwise it sends a command-126 frame holding only the header byte, and posts DEVICE_BUSY if
 * sendCommand fails.
 */
package com.bbpos.task;

import com.bbpos.task.DeviceEvents.ErrorCode;

final class CancelCommandTask implements Runnable {
	private EmvSwipeController2 host;
	
	CancelCommandTask(final EmvSwipeController2 controller) {
		host = controller;
	}
	
	public final void run() {
		if (!host.ensureResponse()) return;
		if (EmvSwipeController2.sessionOpen) {
			EmvSwipeController2.swipeDevice.cancelCommand();
		} else {
			EmvSwipeController2.responseTracker.reset();
			if (!EmvSwipeController2.sendCommand(new Frame((byte) 126, new byte[] {PacketBuilder.HEADER}))) {
				host.postError(ErrorCode.DEVICE_BUSY);
			}
		}
	}
}
