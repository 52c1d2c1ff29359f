/*
 * Runnable holding the session key injection outcome and reporting it through the static
 * listener's onReturnInjectSessionKeyResult when run.
 */
package com.bbpos.wisepad;

final class InjectSessionKeyNotifier implements Runnable {
	private final boolean success;

	InjectSessionKeyNotifier(WisePadController controller, boolean success) {
		this.success = success;
	}

	public final void run() {
		WisePadController.listener.onReturnInjectSessionKeyResult(success);
	}
}
