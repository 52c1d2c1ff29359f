/*
 * Runnable that keeps the transaction log array it was built with and hands it to the static
 * listener's onReturnEmvTransactionLog when run.
 */
package com.bbpos.wisepad;

final class EmvTransactionLogNotifier implements Runnable {
	private final String[] emvTransactionLog;

	EmvTransactionLogNotifier(WisePadController controller, String[] emvTransactionLog) {
		this.emvTransactionLog = emvTransactionLog;
	}

	public final void run() {
		WisePadController.listener.onReturnEmvTransactionLog(emvTransactionLog);
	}
}
