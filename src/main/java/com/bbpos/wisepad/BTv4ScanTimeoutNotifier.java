/*
 * Stateless Runnable that calls the static listener's onBTv4ScanTimeout callback.
 */
package com.bbpos.wisepad;

final class BTv4ScanTimeoutNotifier
implements Runnable
{
	BTv4ScanTimeoutNotifier(WisePadController controller) {
	}

	public final void run() {
		WisePadController.listener.onBTv4ScanTimeout();
	}
}
