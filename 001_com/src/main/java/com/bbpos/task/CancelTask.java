/*
 * Forwards a cancel notice to the shared deviceListener through onCancel.
 */
package com.bbpos.task;

final class CancelTask implements Runnable {
	CancelTask(EmvSwipeController2 ctrl) {
	}
	
	public final void run() {
		EmvSwipeController2.deviceListener.onCancel();
	}
}
