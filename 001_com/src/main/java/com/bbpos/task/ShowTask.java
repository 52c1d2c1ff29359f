/*
 * Notifies the shared deviceListener through onShow when the task runs.
 */
package com.bbpos.task;

final class ShowTask implements Runnable {
	ShowTask(EmvSwipeController2 ctrl) {
	}
	
	public final void run() {
		EmvSwipeController2.deviceListener.onShow();
	}
}
