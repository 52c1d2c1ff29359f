/*
 * Runnable that hands a start-EMV result and its KSN, both fixed at construction, to
 * WisePadController's static listener when run.
 */
package com.bbpos.wisepad;

final class StartEmvResultNotifier implements Runnable {
	private final WisePadController.StartEmvResult result;
	private final String ksn;

	StartEmvResultNotifier(WisePadController controller, WisePadController.StartEmvResult result, String ksn) {
		this.result = result;
		this.ksn = ksn;
	}

	public final void run() {
		WisePadController.listener.onReturnStartEmvResult(this.result, this.ksn);
	}
}
