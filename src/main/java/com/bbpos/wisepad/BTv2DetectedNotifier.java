/*
 * Runnable that, when run, calls onBTv2Detected on the static WisePadController listener.
 */
package com.bbpos.wisepad;

final class BTv2DetectedNotifier implements Runnable {
	BTv2DetectedNotifier(WisePadController controller) {
		// do nothing
	}

	public final void run() {
		WisePadController.listener.onBTv2Detected();
	}
}
