/*
 * Notifies the shared deviceListener through onFinish when the task runs.
 */
package com.bbpos.task;

final class FinishTask implements Runnable {
	FinishTask(EmvSwipeController2 ctrl) {
	}
	
	public final void run() {
		EmvSwipeController2.deviceListener.onFinish();
	}
}
