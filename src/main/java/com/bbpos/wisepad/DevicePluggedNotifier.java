/*
 * Stateless Runnable that calls the static listener's onDevicePlugged callback when it runs.
 */
package com.bbpos.wisepad;

final class DevicePluggedNotifier
implements Runnable
{
	DevicePluggedNotifier(WisePadController controller) {
	}

	public final void run() {
		WisePadController.listener.onDevicePlugged();
	}
}
