/*
 * Delivers the DataCode given at construction to deviceListener.onEvent when the task runs.
 */
package com.bbpos.task;

import com.bbpos.task.DeviceEvents.DataCode;

final class EventDispatchTask implements Runnable {
	private DataCode event;
	
	EventDispatchTask(EmvSwipeController2 ctrl, DataCode code) {
		event = code;
	}
	
	public final void run() {
		EmvSwipeController2.deviceListener.onEvent(event);
	}
}
