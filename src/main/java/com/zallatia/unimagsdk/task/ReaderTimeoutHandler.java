/*
 * Tells the reader task's listener, as a text message, that the reader could not be detected in
 * time.
 */
package com.zallatia.unimagsdk.task;

class ReaderTimeoutHandler implements Runnable {
	final ReaderTask owner;

	ReaderTimeoutHandler(ReaderTask owner) {
		this.owner = owner;
	}

	public void run() {
		owner.listener
				.onMessage("Timeout error. Can't detect UniMag reader, please check the device connection.");
	}
}
