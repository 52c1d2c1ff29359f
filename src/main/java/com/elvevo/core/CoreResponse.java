/*
 * Caller-facing copy of a transaction result. The constructor reads the approval code, authorized
 * amount, AVS and CVV codes, currency, unique reference, date, description and code from a
 * TransactionResponse once. The getters then return those copies. Sale and refund responses extend
 * this class with card fields. The currency is kept as its toString text, not as the Currency
 * object.
 */
package com.elvevo.core;

import java.math.BigDecimal;

public class CoreResponse extends GsonObject {

    private AvsResponseCode avsResponseCode;
    private String approvalCode;
    private BigDecimal authorizedAmount;
    private CvvResponseCode cvvResponseCode;
    private String currency;
    private String uniqueRef;
    private String dateTime;
    private String description;
    private String code;

    /**
     * Both transactionResponse and its currency must be non-null; either null throws
     * NullPointerException here.
     */
    CoreResponse(TransactionResponse transactionResponse) {
        this.approvalCode = transactionResponse.getApprovalCode();
        this.authorizedAmount = transactionResponse.getAuthorizedAmount();
        this.cvvResponseCode = transactionResponse.getCVVResponseCode();
        this.currency = transactionResponse.getCurrency().toString();
        this.uniqueRef = transactionResponse.getUniqueRef();
        this.avsResponseCode = transactionResponse.getAVSResponseCode();
        this.dateTime = transactionResponse.getDateTime();
        this.description = transactionResponse.getDescription();
        this.code = transactionResponse.getCode();
    }

    public AvsResponseCode getAVSResponseCode() {
        return avsResponseCode;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    public BigDecimal getAuthorizedAmount() {
        return authorizedAmount;
    }

    public CvvResponseCode getCVVResponseCode() {
        return cvvResponseCode;
    }

    public String getCurrency() {
        return currency;
    }

    public String getUniqueRef() {
        return uniqueRef;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }
}
