/*
 * Sale request the caller fills in before passing it to processSale. The amount and optional order
 * id are set at construction. Card data, encrypted track data with its KSN, EMV tags or a TLV
 * string, tip, tax, signature and flags are set through setters. The class only stores these
 * values and does not check that they fit together.
 */
package com.elvevo.core;

import java.math.BigDecimal;
import java.util.HashMap;

public class CoreSale {

    private BigDecimal amount;
    private String orderId;
    private String cardHolderName;
    private String maskedCardNumber;
    private String cardCvv;
    private String cardType;
    private String expiryDate;
    private String encryptedTrackData;
    private String ksn;
    /**
     * Starts as an empty map, so the getter returns null only after setEmvTags(null); it returns
     * this same map, so callers can add tags to it in place.
     */
    private HashMap<String, String> emvTags = new HashMap<String, String>();
    private String tlvString;
    private CoreTip tip;
    private CoreTax tax; 
    private Boolean autoReady;
    private CoreSignature signature;
    private boolean contactlessTransaction;

    /**
     * setScale(2) without a rounding mode throws ArithmeticException if digits would be lost: 10.5
     * becomes 10.50 and 10 becomes 10.00, but 10.555 throws. A null amount throws
     * NullPointerException.
     */
    public CoreSale(BigDecimal amount) {
        this.amount = amount.setScale(2);
    }

    /**
     * Chains to the one-argument constructor, so the same scale rule applies.
     */
    public CoreSale(BigDecimal amount, String orderId) {
        this(amount);
        this.orderId = orderId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setMaskedCardNumber(String cardNumber) {
        this.maskedCardNumber = cardNumber;
    }

    public String getMaskedCardNumber() {
        return maskedCardNumber;
    }

    public void setCardCvv(String cardCvv) {
        this.cardCvv = cardCvv;
    }

    public String getCardCvv() {
        return cardCvv;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardType() {
        return cardType;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setEncryptedTrackData(String encodedData) {
        encryptedTrackData = encodedData;
    }

    public String getEncryptedTrackData() {
        return encryptedTrackData;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public HashMap<String, String> getEmvTags() {
        return emvTags;
    }

    public void setEmvTags(HashMap<String, String> emvTags) {
        this.emvTags = emvTags;
    }

    public String getKsn() {
        return ksn;
    }

    /**
     * Replaces any earlier tax rather than adding to a list; only one tax is held.
     */
    public void addTax(CoreTax tax) {
        this.tax = tax;
    }

    public CoreTax getTax() {
        return tax;
    }

    public void setTip(CoreTip tip) {
    	this.tip = tip;
    }
    
    /**
     * Replaces any tip already set with a new fixed-amount tip; the constructor's scale rule is
     * not applied to this amount here.
     */
    public void addTipWithAmount(BigDecimal amount){
    	 this.tip = new CoreTip();
    	 tip.setAmount(amount);
    	 tip.setTipType(TipType.FIXED_AMOUNT);
    }

    public CoreTip getTip() {
        return tip;
    }

    public Boolean getAutoReady() {
        return autoReady;
    }

    public void setAutoReady(Boolean autoReady) {
        this.autoReady = autoReady;
    }

    public CoreSignature getSignature() {
        return signature;
    }

    public void setSignature(CoreSignature signature) {
        this.signature = signature;
    }
    
    public boolean getContactlessTransaction() {
        return contactlessTransaction;
    }

    public void setContactlessTransaction(boolean value) {
    	contactlessTransaction = value;
    }
    
    public String getTlvString() {
        return tlvString;
    }

    public void setTlvString(String value) {
    	tlvString = value;
    }
}
