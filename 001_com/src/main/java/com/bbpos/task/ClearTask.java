/*
 * Forwards a clear notice to the shared deviceListener through onClear.
 */
package com.bbpos.task;

final class ClearTask implements Runnable {
	ClearTask(EmvSwipeController2 ctrl) {
	}
	
	public final void run() {
		EmvSwipeController2.deviceListener.onClear();
	}
}
