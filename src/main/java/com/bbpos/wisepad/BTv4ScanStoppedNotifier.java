/*
 * Stateless Runnable that calls the static listener's onBTv4ScanStopped callback.
 */
package com.bbpos.wisepad;

final class BTv4ScanStoppedNotifier
implements Runnable
{
	BTv4ScanStoppedNotifier(WisePadController controller) {
	}

	public final void run() {
		WisePadController.listener.onBTv4ScanStopped();
	}
}
