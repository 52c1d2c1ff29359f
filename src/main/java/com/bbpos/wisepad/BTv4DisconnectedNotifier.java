/*
 * Stateless Runnable that calls the static listener's onBTv4Disconnected callback.
 */
package com.bbpos.wisepad;

final class BTv4DisconnectedNotifier
implements Runnable
{
	BTv4DisconnectedNotifier(WisePadController controller) {
	}

	public final void run() {
		WisePadController.listener.onBTv4Disconnected();
	}
}
