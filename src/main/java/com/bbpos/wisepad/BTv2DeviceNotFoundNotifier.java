/*
 * Runnable with no state; running it calls onBTv2DeviceNotFound on the static listener.
 */
package com.bbpos.wisepad;

final class BTv2DeviceNotFoundNotifier
implements Runnable
{
	BTv2DeviceNotFoundNotifier(WisePadController controller) {
	}

	public final void run() {
		WisePadController.listener.onBTv2DeviceNotFound();
	}
}
