package com.bbpos.wisepad;

import java.io.ByteArrayOutputStream;

/*
 * Sends the buffered bytes to the WisePad after a short delay,
 * reporting DEVICE_BUSY if the request is not accepted.
 */
final class SendTask implements Runnable {
	private WisePadController controller;
	private final ByteArrayOutputStream stream;
	
	SendTask(WisePadController controller, ByteArrayOutputStream stream) {
		this.controller = controller;
		this.stream = stream;
	}
	
	/**
	 * Waits about 100 ms, then sends the buffered bytes as one packet.
	 */
	public final void run() {
		try {
			Thread.sleep(100L);
		} catch (InterruptedException e) {
			// An interrupt only cuts the delay short; the send still happens.
			;
		}
		
		// The whole stream is copied at send time, so bytes written before this point are
		// included.
		if(!this.controller.sendRequest(new CommandPacket((byte)94, this.stream.toByteArray()))) {
			// Runs only when sendRequest returns false.
			this.controller.notifyError(WisePadController.Error.DEVICE_BUSY);
		}

	}
}
