/*
 * Stateless Runnable that calls the static listener's onDeviceUnplugged callback when run.
 */
package com.bbpos.wisepad;

final class DeviceUnpluggedNotifier
implements Runnable
{
	DeviceUnpluggedNotifier(WisePadController controller) {
	}

	public final void run() {
		WisePadController.listener.onDeviceUnplugged();
	}
}
