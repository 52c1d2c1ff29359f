/*
 * Stateless Runnable that calls the static listener's onBTv2Disconnected callback.
 */
package com.bbpos.wisepad;

final class BTv2DisconnectedNotifier
implements Runnable
{
	BTv2DisconnectedNotifier(WisePadController controller) {
	}

	public final void run() {
		WisePadController.listener.onBTv2Disconnected();
	}
}
