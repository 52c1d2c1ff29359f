/*
 * Runnable holding reversal data text and passing it to the static listener's onReturnReversalData
 * when run.
 */
package com.bbpos.wisepad;

final class ReversalDataNotifier implements Runnable {
	private final String decodeData;

	ReversalDataNotifier(WisePadController controller, String decodeData) {
		this.decodeData = decodeData;
	}

	public final void run() {
		WisePadController.listener.onReturnReversalData(decodeData);
	}
}
