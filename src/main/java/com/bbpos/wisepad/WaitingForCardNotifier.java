/*
 * Holds the CheckCardMode given at construction and passes it to the static listener's
 * onWaitingForCard callback when run.
 */
package com.bbpos.wisepad;

final class WaitingForCardNotifier
implements Runnable
{
	private final WisePadController.CheckCardMode mode;

	WaitingForCardNotifier(WisePadController controller, WisePadController.CheckCardMode mode) {
		this.mode = mode;
	}

	public final void run() {
		WisePadController.listener.onWaitingForCard(this.mode);
	}
}
