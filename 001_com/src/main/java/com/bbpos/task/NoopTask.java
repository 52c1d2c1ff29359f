/*
 * Running this task has no effect, and the controller argument is not kept.
 */
package com.bbpos.task;

final class NoopTask implements Runnable {
	NoopTask(final EmvSwipeController2 controller) {
	}
	
	public final void run() {
		// nothing to do
	}
}
