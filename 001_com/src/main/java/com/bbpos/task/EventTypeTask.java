/*
 * Hands the DisplayMessage captured at construction to deviceListener.onDisplayMessage when the
 * task runs.
 */
package com.bbpos.task;

import com.bbpos.task.DeviceEvents.DisplayMessage;

final class EventTypeTask implements Runnable {
	private DisplayMessage type;
	
	EventTypeTask(EmvSwipeController2 ctrl, DisplayMessage kind) {
		type = kind;
	}
	
	public final void run() {
		EmvSwipeController2.deviceListener.onDisplayMessage(type);
	}
}
