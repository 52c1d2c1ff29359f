/*
 * Stateless Runnable that calls the static listener's onBTv2ScanTimeout callback.
 */
package com.bbpos.wisepad;

final class BTv2ScanTimeoutNotifier
implements Runnable
{
	BTv2ScanTimeoutNotifier(WisePadController controller) {
	}

	public final void run() {
		WisePadController.listener.onBTv2ScanTimeout();
	}
}
