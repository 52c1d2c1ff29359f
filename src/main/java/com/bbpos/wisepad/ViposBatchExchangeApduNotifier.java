/*
 * Runnable holding a batch APDU exchange result table and passing it to the static listener's
 * onReturnViposBatchExchangeApduResult when run.
 */
package com.bbpos.wisepad;

import java.util.Hashtable;

final class ViposBatchExchangeApduNotifier implements Runnable {
	private final Hashtable out;

	ViposBatchExchangeApduNotifier(WisePadController controller, Hashtable out) {
		this.out = out;
	}

	public final void run() {
		WisePadController.listener.onReturnViposBatchExchangeApduResult(out);
	}
}
