/*
 * Notifies the shared deviceListener through onStop when the task runs.
 */
package com.bbpos.task;

final class StopTask implements Runnable {
	StopTask(EmvSwipeController2 ctrl) {
	}
	
	public final void run() {
		EmvSwipeController2.deviceListener.onStop();
	}
}
