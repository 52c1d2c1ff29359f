/*
 * Reports the outcome of a cancel-swipe command to the listener as text, with the reply bytes
 * shown in hex.
 */
package com.zallatia.unimagsdk.task;

import com.zallatia.acom.Tones;

class CancelSwipeHandler implements Runnable {
	final CancelSwipeTask owner;
	private final byte[] cancelResponse;

	CancelSwipeHandler(CancelSwipeTask owner, byte[] cancelResponse) {
		this.owner = owner;
		this.cancelResponse = cancelResponse;
	}

	public void run() {
		// Only the first byte counts; a missing reply arrives as one zero byte and is reported as
		// a failure.
		if (cancelResponse[0] == 2)
			owner.listener.onMessage(new StringBuilder()
					.append("Card swipe cancelled successfully. (0x")
					.append(Tones.toHexString(cancelResponse)).append(")").toString());
		else
			owner.listener.onMessage(new StringBuilder()
					.append("Failed to cancel card swipe (0x")
					.append(Tones.toHexString(cancelResponse)).append(")").toString());
	}
}
