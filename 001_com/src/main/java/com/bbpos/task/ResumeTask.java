/*
 * Notifies the shared deviceListener through onResume when the task runs.
 */
package com.bbpos.task;

final class ResumeTask implements Runnable {
	ResumeTask(EmvSwipeController2 ctrl) {
	}
	
	public final void run() {
		EmvSwipeController2.deviceListener.onResume();
	}
}
