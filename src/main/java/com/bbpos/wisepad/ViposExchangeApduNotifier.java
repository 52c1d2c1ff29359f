/*
 * Runnable holding an APDU exchange response string and passing it to the static listener's
 * onReturnViposExchangeApduResult when run.
 */
package com.bbpos.wisepad;

final class ViposExchangeApduNotifier implements Runnable {
	private final String out;

	ViposExchangeApduNotifier(WisePadController controller, String out) {
		this.out = out;
	}

	public final void run() {
		WisePadController.listener.onReturnViposExchangeApduResult(out);
	}
}
