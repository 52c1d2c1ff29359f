/*
 * Calls onDeviceReady when the static listener is a WisePadListener, and does nothing for any
 * other listener or null.
 */
package com.bbpos.wisepad;

final class DeviceReadyNotifier
implements Runnable
{
	DeviceReadyNotifier(WisePadController controller) {
	}

	public final void run() {
		if ((WisePadController.listener instanceof WisePadListener))
		{
			((WisePadListener)WisePadController.listener).onDeviceReady();
		}
	}
}
