/*
 * Refund request from the caller. The amount and optional order id are fixed at construction; a
 * unique reference, reason and autoReady flag can be set afterwards. Unlike CoreSale, the amount
 * is stored as given, with no change of scale.
 */
package com.elvevo.core;

import java.math.BigDecimal;

public class CoreRefund {

    private BigDecimal amount;
    private String orderId;
    private String reason;
    private String uniqueRef;
    /**
     * A Boolean, so null means not set, beside true and false.
     */
    private Boolean autoReady;

    public CoreRefund(BigDecimal amount) {
        this.amount = amount;
    }

    public CoreRefund(BigDecimal amount, String orderId) {
        this.amount = amount;
        this.orderId = orderId;
    }

    public void setUniqueRef(String uniqueRef) {
        this.uniqueRef = uniqueRef;
    }

    public String getUniqueRef() {
        return this.uniqueRef;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return this.reason;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getOrderId() {
        return orderId;
    }

    public Boolean getAutoReady() {
        return autoReady;
    }

    public void setAutoReady(Boolean autoReady) {
        this.autoReady = autoReady;
    }
}
