/*
 * Calls onDeviceError, which takes no arguments, when the static listener is a WisePadListener;
 * any other listener, or null, is skipped.
 */
package com.bbpos.wisepad;

final class DeviceErrorNotifier
implements Runnable
{
	private final int value;

	DeviceErrorNotifier(WisePadController controller, int value) {
		this.value = value;
	}

	public final void run() {
		if ((WisePadController.listener instanceof WisePadListener))
		{
			((WisePadListener)WisePadController.listener).onDeviceError();
		}
	}
}
