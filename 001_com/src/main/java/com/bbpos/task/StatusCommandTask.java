/*
 * Asks the device for its status. With sessionOpen set it calls swipeDevice.getStatus(); otherwise
 * it sends a command-8 frame holding only the header byte, and posts DEVICE_BUSY on failure.
 */
package com.bbpos.task;

import com.bbpos.task.DeviceEvents.ErrorCode;

final class StatusCommandTask implements Runnable {
	private EmvSwipeController2 host;
	
	StatusCommandTask(final EmvSwipeController2 controller) {
		host = controller;
	}
	
	public final void run() {
		if (!host.ensureResponse()) return;
		if (EmvSwipeController2.sessionOpen) {
			EmvSwipeController2.swipeDevice.getStatus();
		} else {
			EmvSwipeController2.responseTracker.reset();
			if (!EmvSwipeController2.sendCommand(new Frame((byte) 8, new byte[] {PacketBuilder.HEADER}))) {
				host.postError(ErrorCode.DEVICE_BUSY);
			}
		}
	}
}
