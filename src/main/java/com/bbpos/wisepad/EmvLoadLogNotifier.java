/*
 * Runnable holding the load log array and passing it to the static listener's onReturnEmvLoadLog
 * when run.
 */
package com.bbpos.wisepad;

final class EmvLoadLogNotifier implements Runnable {
	private final String[] emvLoadLog;

	EmvLoadLogNotifier(WisePadController controller, String[] emvLoadLog) {
		this.emvLoadLog = emvLoadLog;
	}

	public final void run() {
		WisePadController.listener.onReturnEmvLoadLog(emvLoadLog);
	}
}
