/*
 * Runnable that pairs a check card result with a card number at construction and delivers both to
 * the static listener's onReturnMagStripeCardNumber when run, without checking either value.
 */
package com.bbpos.wisepad;

final class MagStripeCardNumberNotifier implements Runnable {
	private final WisePadController.CheckCardResult checkCardResult;

	private final String cardNumber;

	MagStripeCardNumberNotifier(WisePadController controller,
			WisePadController.CheckCardResult checkCardResult, String cardNumber) {
		this.checkCardResult = checkCardResult;
		this.cardNumber = cardNumber;
	}

	public final void run() {
		WisePadController.listener
				.onReturnMagStripeCardNumber(checkCardResult, cardNumber);
	}
}
