/*
 * Captures a BatteryLevel and, when run, reports it via onBatteryLow to the listener the
 * controller holds at that time, not at construction.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.BatteryLevel;

/**
 * Runnable that forwards one captured BatteryLevel to listener.sendBatteryLevel.
 */
final class SendBatteryLevelTask implements Runnable {
	private BBDeviceController owner;
	private final BatteryLevel kind;

	SendBatteryLevelTask(BBDeviceController controller, BatteryLevel kind) {
		this.owner = controller;
		this.kind = kind;
	}

	@Override
	public final void run() {
		owner.listener.onBatteryLow(this.kind);
	}
}
