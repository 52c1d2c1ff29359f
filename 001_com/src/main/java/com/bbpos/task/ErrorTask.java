/*
 * Delivers the ErrorCode given at construction to deviceListener.onError when the task runs.
 */
package com.bbpos.task;

import com.bbpos.task.DeviceEvents.ErrorCode;

final class ErrorTask implements Runnable {
	private ErrorCode error;
	
	ErrorTask(EmvSwipeController2 ctrl, ErrorCode code) {
		error = code;
	}
	
	public final void run() {
		EmvSwipeController2.deviceListener.onError(error);
	}
}
