/*
 * Sends a command-4 frame carrying buildAuthData(), then clears shared state. The result fields go
 * back to "0", the tag table and enter flag are reset, and the currency code is emptied.
 */
package com.bbpos.task;

final class DeviceResetTask implements Runnable {
	private EmvSwipeController2 host;
	
	DeviceResetTask(final EmvSwipeController2 controller) {
		host = controller;
	}
	
	public final void run() {
		if (!host.ensureResponse()) return;
		final Frame frame = new Frame((byte) 4, EmvSwipeController2.buildAuthData());
		EmvSwipeController2.sendCommand(frame);
		
		EmvSwipeController2.result = "0";
		EmvSwipeController2.results = "0";
		EmvSwipeController2.setTagTable(null);
		EmvSwipeController2.currencyCode = "";
		
		EmvSwipeController2.setEnterFlag(false);
	}
}
