/*
 * Passes the DataCode and the text captured at construction to deviceListener.onEventText,
 * together in one call, when the task runs.
 */
package com.bbpos.task;

import com.bbpos.task.DeviceEvents.DataCode;

final class EventTextDispatchTask implements Runnable {
	private DataCode event;
	private String param;
	
	EventTextDispatchTask(final EmvSwipeController2 controller, final DataCode code, final String text) {
		event = code;
		param = text;
	}
	
	public final void run() {
		EmvSwipeController2.deviceListener.onEventText(event, param);
	}
}
