/*
 * Passes the stored boolean to onReturnDisableInputAmountResult on the static listener each time
 * the Runnable runs.
 */
package com.bbpos.wisepad;

final class DisableInputAmountNotifier
implements Runnable
{
	private final boolean enabled;

	DisableInputAmountNotifier(WisePadController controller, boolean enabled) {
		this.enabled = enabled;
	}

	public final void run() {
		WisePadController.listener.onReturnDisableInputAmountResult(this.enabled);
	}
}
