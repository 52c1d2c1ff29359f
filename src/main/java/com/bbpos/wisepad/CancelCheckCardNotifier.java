/*
 * Passes the stored success flag to the static listener's onReturnCancelCheckCardResult callback
 * each time the Runnable runs.
 */
package com.bbpos.wisepad;

final class CancelCheckCardNotifier
implements Runnable
{
	private final boolean success;

	CancelCheckCardNotifier(WisePadController controller, boolean success) {
		this.success = success;
	}

	public final void run() {
		WisePadController.listener.onReturnCancelCheckCardResult(this.success);
	}
}
