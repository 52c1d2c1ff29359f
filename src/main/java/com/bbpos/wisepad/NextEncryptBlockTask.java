package com.bbpos.wisepad;

/**
 * Sends the next block of the data being encrypted once the device has taken a part of the
 * encrypted answer but not the last one.
 */
final class NextEncryptBlockTask implements Runnable {
	private final ResponseHandler handler;

	NextEncryptBlockTask(ResponseHandler handler) {
		this.handler = handler;
	}

	public final void run() {
		// The controller is read from the handler when the task runs, not when it is built.
		handler.controller.sendNextEncryptBlock();
	}
}
