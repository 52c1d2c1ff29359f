/*
 * A task with an empty run, whose constructor also ignores its controller.
 */
package com.bbpos.task;

final class NoopSessionTask implements Runnable {
	NoopSessionTask(EmvSwipeController2 ctrl) {
	}
	
	public final void run() {
		// nothing to do
	}
}
