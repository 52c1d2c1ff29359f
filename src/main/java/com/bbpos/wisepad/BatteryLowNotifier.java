/*
 * Holds one battery status value and reports it through the static listener's onBatteryLow
 * callback each time it runs.
 */
package com.bbpos.wisepad;

final class BatteryLowNotifier
implements Runnable
{
	private final WisePadController.BatteryStatus status;

	BatteryLowNotifier(WisePadController controller, WisePadController.BatteryStatus status) {
		this.status = status;
	}

	public final void run() {
		WisePadController.listener.onBatteryLow(this.status);
	}
}
