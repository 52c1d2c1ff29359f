/*
 * Tells the swipe task's listener that the swipe timed out and the card should be swiped again.
 */
package com.zallatia.unimagsdk.task;

class SwipeTimeoutHandler implements Runnable {
	final SwipeTimeoutTask owner;

	SwipeTimeoutHandler(SwipeTimeoutTask owner) {
		this.owner = owner;
	}

	public void run() {
		owner.listener.onMessage("Timeout error. Please swipe card again.");
	}
}
