/*
 * Turns EMV card data into a display card number: on failure the listener gets an empty string;
 * otherwise the TLV data is parsed, the masked PAN is taken and its padding is cleaned.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class EmvCardNumberFromResultCallback implements Runnable {
    private final boolean success;
    private final String emvCardData;

    EmvCardNumberFromResultCallback(EmvSwipeDriver controller, boolean success, String emvCardData) {
        this.success = success;
        this.emvCardData = emvCardData;
    }

    @Override
    public final void run() {
        String pan;
        if(!success) {
            EmvSwipeDriver.listener.onReturnEmvCardNumber("");
        } else {
            Hashtable tlvMap = EmvSwipeDriver.parseTlv(emvCardData);
            pan = (String) tlvMap.get("maskedPAN");
            // A missing maskedPAN entry yields an empty number rather than null.
            if (pan == null) {
                pan = "";
            }

            // Example: "1234ffff5678ff" becomes "1234XXXX5678XX", then the loop trims trailing Xs
            // to "1234XXXX5678".
            pan = pan.replaceAll("f", "X").replaceAll("F", "X");
            while (pan.endsWith("X")) {
                pan = pan.substring(0, pan.length() - 1);
            }
            EmvSwipeDriver.listener.onReturnEmvCardNumber(pan);
        }
    }
}
