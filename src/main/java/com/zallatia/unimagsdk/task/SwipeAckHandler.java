/*
 * A first reply byte of 0x06 signals swipe-ready and queues a SwipeTimeoutTask with a timeout of
 * 10.0; any other byte yields a timeout message.
 */
package com.zallatia.unimagsdk.task;

class SwipeAckHandler implements Runnable {
	final SwipeAckTask owner;
	private final byte[] ackData;

	SwipeAckHandler(SwipeAckTask owner, byte[] ackData) {
		this.owner = owner;
		this.ackData = ackData;
	}

	public void run() {
		if (ackData[0] == 0x06) {
			owner.listener.onSwipeReady();
			owner.reader.getTaskManager().submit(
					new SwipeTimeoutTask(owner.reader, 10.0D));
		} else {
			owner.listener
					.onMessage("Timeout error. Please try again after 10 seconds.");
		}
	}
}
