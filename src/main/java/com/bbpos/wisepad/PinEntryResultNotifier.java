/*
 * Runnable carrying a PIN entry result and its decoded data table, both passed unchanged to the
 * static listener's onReturnPinEntryResult when run.
 */
package com.bbpos.wisepad;

import java.util.Hashtable;

final class PinEntryResultNotifier implements Runnable {
	private final WisePadController.PinEntryResult pinEntryResult;
	private final Hashtable decodeData;

	PinEntryResultNotifier(WisePadController controller, WisePadController.PinEntryResult pinEntryResult,
			Hashtable decodeData) {
		this.pinEntryResult = pinEntryResult;
		this.decodeData = decodeData;
	}

	public final void run() {
		WisePadController.listener.onReturnPinEntryResult(pinEntryResult, decodeData);
	}
}
