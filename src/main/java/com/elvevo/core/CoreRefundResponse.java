/*
 * Refund result for the caller, built from a raw map that holds a TransactionResponse under
 * transactionResponse and a Refund under transaction. The parent copies the shared result fields.
 * Card fields are filled only when the refund method has a card; otherwise they stay null.
 */
package com.elvevo.core;

import java.util.HashMap;

public class CoreRefundResponse extends CoreResponse {

    private String cardHolderName;
    private String cardNumber;
    private String cardType;
    private String expiryDate;

    @SuppressWarnings("rawtypes")
	CoreRefundResponse(HashMap response) {
        super((TransactionResponse) response.get("transactionResponse"));

        Refund refund = (Refund) response.get("transaction");

        if (refund.getRefundMethod().getCard() != null) {
            this.cardHolderName = refund.getRefundMethod().getCard().getCardDetails().getCardHolderName();
            this.cardNumber = refund.getRefundMethod().getCard().getCardDetails().getCardNumber();
            this.cardType = refund.getRefundMethod().getCard().getCardDetails().getCardType();
            this.expiryDate = refund.getRefundMethod().getCard().getCardDetails().getExpiryDate();
        }
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardType() {
        return cardType;
    }

    public String getExpiryDate() {
        return expiryDate;
    }
}
