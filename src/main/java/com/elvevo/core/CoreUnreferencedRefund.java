package com.elvevo.core;

import java.math.BigDecimal;

/**
 * Refund not tied to an earlier transaction, so card details must be set on the instance itself
 * rather than taken from a prior sale.
 */
public class CoreUnreferencedRefund {

	private BigDecimal amount;
	private String reason;
	private String cardNumber;
	private String expiryDate;
	private String cardCvv;
	private String cardHolderName;
	private String cardType;
	private String orderId;
	/**
	 * A Boolean object, so it is null until setAutoReady is called, and unboxing it as a boolean
	 * would throw.
	 */
	private Boolean autoReady;
	
	/**
	 * Create instance of unreferenced refund
	 * @param amount Amount of the refund
	 */
	public CoreUnreferencedRefund(BigDecimal amount){
		// The order ID stays null with this constructor; use the two-argument form to supply one.
		this.amount = amount;
	}
	
	/**
	 * Create instance of unreferenced refund with order ID
	 * @param amount Amount of the refund
	 * @param orderId Order ID of the refund
	 */
	public CoreUnreferencedRefund(BigDecimal amount, String orderId){
		this.amount = amount;
		this.orderId = orderId;
	}
	
	/**
	 * Set the reason of the refund
	 * @param reason Reason of the refund
	 */
	public void setReason(String reason){
		this.reason = reason;
	}
	
	/**
	 * Get the reason of the refund
	 * @return Refund reason
	 */
	public String getReason(){
		return reason;
	}
	
	/**
	 * Get the amount of the refund
	 * @return Refund amount
	 */
	public BigDecimal getAmount(){
		return amount;
	}
	
	/**
	 * Get the order ID of the refund
	 * @return Refund order ID
	 */
	public String getOrderId(){
		return orderId;
	}
	
	/**
	 * Set the card holder name of the refund
	 * @param name Card holder name
	 */
	public void setCardHolderName(String name){
		cardHolderName = name;
	}
	
	/**
	 * Get the card holder name of the refund
	 * @return Card holder name
	 */
	public String getCardHolderName(){
		return cardHolderName;
	}
	
	/**
	 * Set the card number for the refund
	 * @param number Card number of the refund
	 */
	public void setCardNumber(String number){
		cardNumber = number;
	}
	
	/**
	 * Get the card number of the refund
	 * @return Card number
	 */
	public String getCardNumber(){
		return cardNumber;
	}
	
	/**
	 * Set the card CVV of the refund
	 * @param cvv CVV
	 */
	public void setCardCvv(String cvv){
		cardCvv = cvv;
	}
	
	/**
	 * Get the card CVV of the refund
	 * @return Card CVV
	 */
	public String getCardCvv(){
		return cardCvv;
	}
	
	/**
	 * Set the card type of the refund
	 * @param type Card type
	 */
	public void setCardType(String type){
		cardType = type;
	}
	
	/**
	 * Get the card type of the refund
	 * @return Card type
	 */
	public String getCardType(){
		return cardType;
	}
	
	/**
	 * Set the expiration of the refund
	 * @param expiry Card expiration
	 */
	public void setExpiryDate(String expiry){
		expiryDate = expiry;
	}
	
	/**
	 * Get the expiration of the refund
	 * @return Card expiration
	 */
	public String getExpiryDate(){
		return expiryDate;
	}

	/**
	 * Get auto ready status of refund
	 * @return true if refund is set auto ready false if not
	 */
	public Boolean getAutoReady() {
		return autoReady;
	}

	/**
	 * Set auto ready status for refund
	 * @param autoReady true if refund auto ready false if not
	 */
	public void setAutoReady(Boolean autoReady) {
		this.autoReady = autoReady;
	}
}
