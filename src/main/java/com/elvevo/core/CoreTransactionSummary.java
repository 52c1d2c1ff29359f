/*
 * Plain holder of one transaction's details. App code reads each field through a public getter,
 * while the setters are package-private, so only classes in com.elvevo.core can fill it. Every
 * field stays null until its setter is called, and no setter checks or converts its input.
 */
package com.elvevo.core;

import java.math.BigDecimal;

/**
 * One listed transaction as the client sees it; filled from the server's transaction summary.
 */
public class CoreTransactionSummary extends GsonObject {
    private String uniqueRef;
    /**
     * BigDecimal holds decimal amounts such as 10.10 exactly, which a double cannot.
     */
    private BigDecimal amount;
    /**
     * Stored as given; nothing here checks it against a list of currencies.
     */
    private String currency;
    private String commerceType;
    private String cardHolderName;
    /**
     * Stored exactly as passed in; this class does not mask or shorten it.
     */
    private String cardNumber;
    private String cardType;
    /**
     * Dates are kept as strings in whatever format the setter receives; nothing here parses them.
     */
    private String expiryDate;
    private String orderId;
    private String transactionDate;
    /**
     * State, status and type are three separate free-text strings; the class puts no limits on
     * their values.
     */
    private String transactionState;
    private String transactionStatus;
    private String transactionType;

    public String getUniqueRef() {
        return uniqueRef;
    }
    void setUniqueRef(String uniqueRef) {
        this.uniqueRef = uniqueRef;
    }

    public BigDecimal getAmount() {
        return amount;
    }
    /**
     * A null amount is accepted and later returned as null by getAmount.
     */
    void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }
    void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCommerceType() {
        return commerceType;
    }
    void setCommerceType(String commerceType) {
        this.commerceType = commerceType;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }
    void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getCardNumber() {
        return cardNumber;
    }
    void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardType() {
        return cardType;
    }
    void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getExpiryDate() {
        return expiryDate;
    }
    void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getOrderId() {
        return orderId;
    }
    void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getTransactionDate() {
        return transactionDate;
    }
    void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public String getTransactionState() {
        return transactionState;
    }
    void setTransactionState(String transactionState) {
        this.transactionState = transactionState;
    }

    public String getTransactionStatus() {
        return transactionStatus;
    }
    void setTransactionStatus(String transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    public String getTransactionType() {
        return transactionType;
    }
    void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }
}
