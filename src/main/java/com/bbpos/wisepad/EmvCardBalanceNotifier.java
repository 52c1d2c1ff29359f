/*
 * Runnable capturing a success flag and balance string, then passing both to the static listener's
 * onReturnEmvCardBalance when run.
 */
package com.bbpos.wisepad;

final class EmvCardBalanceNotifier implements Runnable {
	private final boolean success;

	private final String balance;

	EmvCardBalanceNotifier(WisePadController controller, boolean success, String balance) {
		this.success = success;
		this.balance = balance;
	}

	public final void run() {
		WisePadController.listener.onReturnEmvCardBalance(success, balance);
	}
}
