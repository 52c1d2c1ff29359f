/*
 * Sale result for the caller, built from a raw map holding a TransactionResponse under
 * transactionResponse and a Sale under transaction. After the parent copies the shared fields,
 * card data comes from the first payment-method detail present. The order checked is card details,
 * swipe, EMV, then contactless. The transaction type is copied in every case.
 */
package com.elvevo.core;

import java.util.HashMap;

public class CoreSaleResponse extends CoreResponse {

    private String cardHolderName;
    private String cardNumber;
    private String cardType;
    private String expiryDate;
    private String transactionType;
    private String aid;
    private String arqc;
    
    @SuppressWarnings("rawtypes")
	CoreSaleResponse(HashMap response) {
        super((TransactionResponse) response.get("transactionResponse"));

        Sale sale = (Sale) response.get("transaction");

        if (sale.getPaymentMethod().getCardDetails() != null) {
            this.cardHolderName = sale.getPaymentMethod().getCardDetails().getCardHolderName();
            this.cardNumber = sale.getPaymentMethod().getCardDetails().getCardNumber();
            this.cardType = sale.getPaymentMethod().getCardDetails().getCardType();
            this.expiryDate = sale.getPaymentMethod().getCardDetails().getExpiryDate();
        } else if (sale.getPaymentMethod().getSwipeDetails() != null) {
            this.cardHolderName = sale.getPaymentMethod().getSwipeDetails().getCardHolderName();
            this.cardType = sale.getPaymentMethod().getSwipeDetails().getCardType();
            this.cardNumber = sale.getMaskedPan();
            this.expiryDate = sale.getExpiryDate();
        } else if (sale.getPaymentMethod().getEmvDetails() != null) {
            this.cardType = sale.getPaymentMethod().getEmvDetails().getCardType();
            this.cardHolderName = sale.getCardHolderName();
            this.cardNumber = sale.getMaskedPan();
            this.expiryDate = sale.getExpiryDate();
            this.aid = sale.getAid();
            this.arqc = sale.getArqc();
        } else if (sale.getPaymentMethod().getContactlessDetails() != null) {
            this.cardType = sale.getPaymentMethod().getContactlessDetails().getCardType();
            this.cardHolderName = sale.getCardHolderName();
            this.cardNumber = sale.getMaskedPan();
            this.expiryDate = sale.getExpiryDate();
            this.aid = sale.getAid();
            this.arqc = sale.getArqc();
        }
        // Runs after the branches, even when no detail was present and every card field stayed
        // null.
        this.transactionType = sale.getTransactionType();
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

    public String getTransactionType() {
        return transactionType;
    }

    public String getAid() {
        return aid;
    }

    public String getArqc() {
        return arqc;
    }
}
