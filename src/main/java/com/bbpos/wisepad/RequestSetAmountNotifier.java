/*
 * Stateless Runnable that calls onRequestSetAmount on the static listener, passing nothing.
 */
package com.bbpos.wisepad;

final class RequestSetAmountNotifier
implements Runnable
{

	RequestSetAmountNotifier(WisePadController controller) {
	}

	public final void run() {
		WisePadController.listener.onRequestSetAmount();
	}
}
