/*
 * Resets the device. With sessionOpen set it calls swipeDevice.reset(); otherwise it sends a
 * command-44 frame with only the header byte, and posts DEVICE_BUSY if the send fails.
 */
package com.bbpos.task;

import com.bbpos.task.DeviceEvents.ErrorCode;

final class ResetCommandTask implements Runnable {
	private EmvSwipeController2 host;
	
	ResetCommandTask(final EmvSwipeController2 controller) {
		host = controller;
	}
	
	public final void run() {
		if (!host.ensureResponse()) return;
		if (EmvSwipeController2.sessionOpen) {
			EmvSwipeController2.swipeDevice.reset();
		} else {
			EmvSwipeController2.responseTracker.reset();
			if (!EmvSwipeController2.sendCommand(new Frame((byte) 44, new byte[] {PacketBuilder.HEADER}))) {
				host.postError(ErrorCode.DEVICE_BUSY);
			} else {
				// displayEnabled is cleared only once sendCommand accepts the frame; after a
				// failed send it keeps its value.
				EmvSwipeController2.displayEnabled = false;
			}
		}
	}
}
