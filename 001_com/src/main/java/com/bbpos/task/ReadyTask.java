/*
 * Notifies the shared deviceListener through onReady when the task runs.
 */
package com.bbpos.task;

final class ReadyTask implements Runnable {
	ReadyTask(EmvSwipeController2 ctrl) {
	}
	
	public final void run() {
		EmvSwipeController2.deviceListener.onReady();
	}
}
