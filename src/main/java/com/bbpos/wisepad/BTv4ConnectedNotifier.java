/*
 * Runnable that calls onBTv4Connected on the static WisePadController listener when run.
 */
package com.bbpos.wisepad;

final class BTv4ConnectedNotifier implements Runnable {
	BTv4ConnectedNotifier(WisePadController controller) {}

	public final void run() {
		WisePadController.listener.onBTv4Connected();
	}
}
