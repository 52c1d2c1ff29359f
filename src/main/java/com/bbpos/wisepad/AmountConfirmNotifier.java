/*
 * Delivers the amount confirmation result to the shared listener after a 100 ms pause, even if
 * interrupted.
 */
package com.bbpos.wisepad;

final class AmountConfirmNotifier implements Runnable {
	private final boolean approved;

	AmountConfirmNotifier(WisePadController controller, boolean approved) {
		this.approved = approved;
	}

	public final void run() {
		try {
			Thread.sleep(100L);
		} catch (Exception e) {
		}
		WisePadController.listener.onReturnAmountConfirmResult(approved);
	}
}
