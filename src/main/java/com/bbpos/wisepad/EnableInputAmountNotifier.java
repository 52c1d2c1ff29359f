/*
 * Passes the stored boolean to onReturnEnableInputAmountResult on the static listener each time
 * the Runnable runs.
 */
package com.bbpos.wisepad;

final class EnableInputAmountNotifier
implements Runnable
{
	private final boolean enabled;

	EnableInputAmountNotifier(WisePadController controller, boolean enabled) {
		this.enabled = enabled;
	}

	public final void run() {
		WisePadController.listener.onReturnEnableInputAmountResult(this.enabled);
	}
}
