/*
 * Runnable holding a device list and passing it unchanged to the static listener's
 * onBTv4DeviceListRefresh when run.
 */
package com.bbpos.wisepad;

import java.util.List;

final class BTv4DeviceListNotifier implements Runnable {
	private final List devices;

	BTv4DeviceListNotifier(WisePadController controller, List list) {
		this.devices = list;
	}

	public final void run() {
		 WisePadController.listener.onBTv4DeviceListRefresh(this.devices);
	}
}
