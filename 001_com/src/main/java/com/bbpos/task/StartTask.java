/*
 * Notifies the shared deviceListener through onStart when the task runs.
 */
package com.bbpos.task;

final class StartTask implements Runnable {
	StartTask(EmvSwipeController2 ctrl) {
	}
	
	public final void run() {
		EmvSwipeController2.deviceListener.onStart();
	}
}
