/*
 * Runnable carrying a phone entry result and the entered number, both passed unchanged to the
 * static listener's onReturnPhoneNumber when run.
 */
package com.bbpos.wisepad;

final class PhoneNumberNotifier implements Runnable {
	private final WisePadController.PhoneEntryResult phoneEntryResult;
	private final String phoneNumber;

	PhoneNumberNotifier(WisePadController controller,
			WisePadController.PhoneEntryResult phoneEntryResult, String phoneNumber) {
		this.phoneEntryResult = phoneEntryResult;
		this.phoneNumber = phoneNumber;
	}

	public final void run() {
		WisePadController.listener.onReturnPhoneNumber(phoneEntryResult, phoneNumber);
	}
}
