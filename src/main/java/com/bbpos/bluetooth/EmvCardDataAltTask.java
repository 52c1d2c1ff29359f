package com.bbpos.bluetooth;

import java.util.Hashtable;

/**
 * The reply to getEmvCardNumber: the card number taken from the card data (the masked PAN C4,
 * else the PAN 5A) goes to the shared listener, masked digits F as X and trailing padding cut off;
 * a failed read gives an empty number.
 */
final class EmvCardDataAltTask implements Runnable {
    private final boolean success;
    private final String cardData;

    EmvCardDataAltTask(WisePadController controller, boolean success, String cardData) {
        this.success = success;
        this.cardData = cardData;
    }

    @Override
    public final void run() {
        String cardNumber = "";
        if (success) {
            Hashtable tags = WisePadController.decodeTlv(cardData);
            cardNumber = (String) (tags.containsKey("C4") ? tags.get("C4") : tags.get("5A"));
            cardNumber = cardNumber == null ? "" : cardNumber.replaceAll("[fF]", "X");
            while (cardNumber.endsWith("X")) {
                cardNumber = cardNumber.substring(0, cardNumber.length() - 1);
            }
        }
        WisePadController.listener.onReturnEmvCardNumber(cardNumber);
    }
}
