/*
 * Reports the stored Error value through the static listener's onError callback when this Runnable
 * runs.
 */
package com.bbpos.wisepad;

final class ErrorNotifier
implements Runnable
{
	private final WisePadController.Error error;

	ErrorNotifier(WisePadController controller, WisePadController.Error error) {
		this.error = error;
	}

	public final void run() {
		WisePadController.listener.onError(this.error);
	}
}
