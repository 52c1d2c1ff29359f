/*
 * Runnable holding a device information Hashtable and passing it unchanged to the static
 * listener's onReturnDeviceInfo when run.
 */
package com.bbpos.wisepad;

import java.util.Hashtable;

final class DeviceInfoNotifier implements Runnable {
	private final Hashtable deviceInfo;

	DeviceInfoNotifier(WisePadController controller, Hashtable deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public final void run() {
		WisePadController.listener.onReturnDeviceInfo(deviceInfo);
	}
}
