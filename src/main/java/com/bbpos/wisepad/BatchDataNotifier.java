/*
 * Runnable holding a decoded batch string and handing it to the static listener's
 * onReturnBatchData when run.
 */
package com.bbpos.wisepad;

final class BatchDataNotifier implements Runnable {
	private final String decodeData;

	BatchDataNotifier(WisePadController controller, String decodeData) {
		this.decodeData = decodeData;
	}

	public final void run() {
		WisePadController.listener.onReturnBatchData(decodeData);
	}
}
