/*
 * Calls onDeviceDisconnected only if the static listener is a WisePadListener; otherwise, null
 * included, it does nothing.
 */
package com.bbpos.wisepad;

final class DeviceDisconnectedNotifier
implements Runnable
{
	DeviceDisconnectedNotifier(WisePadController controller) {
	}

	public final void run() {
		if ((WisePadController.listener instanceof WisePadListener))
		{
			((WisePadListener)WisePadController.listener).onDeviceDisconnected();
		}
	}
}
