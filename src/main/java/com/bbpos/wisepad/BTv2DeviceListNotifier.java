/*
 * Forwards the stored device list to the static listener's onBTv2DeviceListRefresh callback when
 * the Runnable runs.
 */
package com.bbpos.wisepad;

import java.util.List;

final class BTv2DeviceListNotifier
implements Runnable
{
	private final List devices;

	BTv2DeviceListNotifier(WisePadController controller, List devices) {
		this.devices = devices;
	}

	public final void run() {
		WisePadController.listener.onBTv2DeviceListRefresh(this.devices);
	}
}
