/*
 * Card data record with holder name, number, type and expiry, read and written through plain
 * getters and setters. calcHash appends the four strings in that order before the parent computes
 * the result. It reads the fields each time it runs, so it uses whatever values the setters have
 * stored up to that call.
 */
package com.elvevo.core;

class CardDetails extends JsonRecord {

	protected String cardHolderName;        // The cardholder's name
    protected String cardNumber;            // The card number
    protected String cardType;              // The card type
    
    @RuntimeMarker
    protected String expiryDate;            // The card's expiry date

	@Override
	public String calcHash() {
		appendStringToHash(cardHolderName);
		appendStringToHash(cardNumber);
		appendStringToHash(cardType);
		appendStringToHash(expiryDate);
		return super.calcHash();
	}

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String value) {
        this.cardHolderName = value;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String value) {
        this.cardNumber = value;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String value) {
        this.cardType = value;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String value) {
        this.expiryDate = value;
    }

}
