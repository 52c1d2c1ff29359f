/*
 * Decodes the masked card number from TLV data and reports it through the static listener's
 * onReturnEmvCardNumber, sending an empty string when the result failed or the decoded table has
 * no maskedPAN entry.
 */
package com.bbpos.wisepad;

import java.util.Hashtable;

final class MaskedCardNumberNotifier implements Runnable {
	private final boolean success;

	private final String tlvData;

	MaskedCardNumberNotifier(WisePadController controller, boolean success, String tlvData) {
		this.success = success;
		this.tlvData = tlvData;
	}

	public final void run() {
		if (!success) {
			WisePadController.listener.onReturnEmvCardNumber("");
			return;
		}

		Hashtable decodedData = WisePadController.decodeTlv(tlvData);
		String cardNumber = (String) decodedData.get("maskedPAN");
		if (cardNumber == null) {
			cardNumber = "";
		}
		// Masked digits arrive as f or F; for example "4123ffffff" becomes "4123XXXXXX", then the
		// loop below trims every trailing X, giving "4123".
		cardNumber = cardNumber.replaceAll("f", "X");
		cardNumber = cardNumber.replaceAll("F", "X");
		while (cardNumber.endsWith("X")) {
			cardNumber = cardNumber.substring(0, cardNumber.length() - 1);
		}
		WisePadController.listener.onReturnEmvCardNumber(cardNumber);
	}
}
