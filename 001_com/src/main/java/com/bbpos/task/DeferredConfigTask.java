/*
 * Holds a flag, a string and a number given at construction. Its run does nothing, so queuing it
 * has no effect on the device or the listener.
 */
package com.bbpos.task;

final class DeferredConfigTask implements Runnable {
	private boolean enabled;
	private String param1;
	private int param2;
	
	DeferredConfigTask(final EmvSwipeController2 controller, final boolean enabled, final String cardSN, final int number) {
		this.enabled = enabled;
		param1 = cardSN;
		param2 = number;
	}
	
	public final void run() {
		// nothing to do
	}
}
