/*
 * Runnable capturing a success flag and card data string, then passing both to the static
 * listener's onReturnEmvCardDataResult when run.
 */
package com.bbpos.wisepad;

final class EmvCardDataNotifier implements Runnable {
	private final boolean success;

	private final String cardData;

	EmvCardDataNotifier(WisePadController controller, boolean success, String cardData) {
		this.success = success;
		this.cardData = cardData;
	}

	public final void run() {
		WisePadController.listener.onReturnEmvCardDataResult(success, cardData);
	}
}
