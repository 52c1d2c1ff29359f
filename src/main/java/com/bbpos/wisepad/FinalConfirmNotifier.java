/*
 * Stateless Runnable that calls the static listener's onRequestFinalConfirm callback.
 */
package com.bbpos.wisepad;

final class FinalConfirmNotifier
implements Runnable
{
	FinalConfirmNotifier(WisePadController controller) {
	}

	public final void run() {
		WisePadController.listener.onRequestFinalConfirm();
	}
}
