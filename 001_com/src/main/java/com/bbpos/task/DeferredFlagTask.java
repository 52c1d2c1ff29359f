/*
 * Stores a boolean at construction, and running it performs no action.
 */
package com.bbpos.task;

final class DeferredFlagTask implements Runnable {
	private boolean enabled;
	
	DeferredFlagTask(final EmvSwipeController2 controller, final boolean enabled) {
		this.enabled = enabled;
	}
	
	public final void run() {
		// nothing to do
	}
}
