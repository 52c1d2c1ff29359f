/*
 * Stateless Runnable that calls the static listener's onBTv2ScanStopped callback.
 */
package com.bbpos.wisepad;

final class BTv2ScanStoppedNotifier
implements Runnable
{
	BTv2ScanStoppedNotifier(WisePadController controller) {
	}

	public final void run() {
		WisePadController.listener.onBTv2ScanStopped();
	}
}
