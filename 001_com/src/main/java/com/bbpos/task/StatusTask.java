/*
 * Delivers the BatteryLevel captured at construction to deviceListener.onBatteryLevel when the
 * task runs.
 */
package com.bbpos.task;

import com.bbpos.task.DeviceEvents.BatteryLevel;

final class StatusTask implements Runnable {
	private BatteryLevel type;
	
	StatusTask(EmvSwipeController2 ctrl, BatteryLevel level) {
		type = level;
	}
	
	public final void run() {
		EmvSwipeController2.deviceListener.onBatteryLevel(type);
	}
}
