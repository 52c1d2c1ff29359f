/*
 * Runnable that stores a card number and passes it to the static listener's onReturnEmvCardNumber
 * when run.
 */
package com.bbpos.wisepad;

final class CardNumberNotifier implements Runnable {
	private final String cardNumber;

	CardNumberNotifier(WisePadController controller, String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public final void run() {
		WisePadController.listener.onReturnEmvCardNumber(cardNumber);
	}
}
