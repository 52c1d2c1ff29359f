/*
 * Sets its type to UNREFERENCED on construction. It hashes the card details, cardRef and orderId
 * in that order, then the reason and type from the base class.
 */
package com.elvevo.core;

class RefundUnreferenced extends RefundBaseMethod {

    public RefundUnreferenced() {
        this.setType(RefundBaseMethod$RefundType.UNREFERENCED);
    }

	protected CardDetails cardDetails;
	@RuntimeMarker
	protected String cardRef;
	protected String orderId;



    @Override
    public String calcHash() {
    	this.appendObjectToHash(cardDetails);
    	this.appendStringToHash(cardRef);
    	this.appendStringToHash(orderId);
        return super.calcHash();
    }
    
    public CardDetails getCardDetails() {
		return cardDetails;
	}

	public void setCardDetails(CardDetails cardDetails) {
		this.cardDetails = cardDetails;
	}    

    public void setOrderId(String orderId) {
		this.orderId = orderId;
	}   
	
}
