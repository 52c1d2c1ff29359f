/*
 * Notifies the swipe task's listener that card data has begun arriving.
 */
package com.zallatia.unimagsdk.task;

class ReaderReadyHandler implements Runnable {
	final SwipeTimeoutTask owner;

	ReaderReadyHandler(SwipeTimeoutTask owner) {
		this.owner = owner;
	}

	public void run() {
		owner.listener.onDataReceiving();
	}
}
