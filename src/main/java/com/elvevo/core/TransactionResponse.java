package com.elvevo.core;

import java.math.BigDecimal;

/**
 * 
 *         Container to support confirmation of authorized transactions
 *       
 * 
 */

class TransactionResponse extends Response
{
    @RuntimeMarker
    protected AvsResponseCode aVSResponseCode;
    @RuntimeMarker
    protected String approvalCode;
    protected BigDecimal authorizedAmount;
    @RuntimeMarker
    protected CvvResponseCode cVVResponseCode;
    @RuntimeMarker
    protected Currency currency;
    @RuntimeMarker
    protected SerializableList<EmvTag> emvTags;
    @RuntimeMarker
    protected SerializableList<Tax> taxes;
    @RuntimeMarker
    protected Tip tip;
    protected String uniqueRef;

    public TransactionResponse() { }

    public TransactionResponse(String jsonResponse)
    {
        super(jsonResponse);
    }

    @Override
    public String calcHash()
    {
        // Field order here fixes the hash. Any reordering breaks matching against the same
        // response.
        appendObjectToHash(this.aVSResponseCode);
        appendStringToHash(this.approvalCode);
        // The authorized amount is hashed at 2 decimal places, unlike the 4 used for a tip
        // percentage.
        appendNumberToHash(this.authorizedAmount,2);
        appendObjectToHash(this.cVVResponseCode);
        appendObjectToHash(this.currency);
        appendArrayToHash(this.emvTags);
        appendArrayToHash(this.taxes);
        appendObjectToHash(this.tip);
        appendStringToHash(this.uniqueRef);


        return super.calcHash();
    }

    /**
     * Response code for the outcome of an AVS check
     * 
     * @return
     *     possible object is 
     *     {@link AvsResponseCode }
     *     
     */
    public AvsResponseCode getAVSResponseCode() {
        return aVSResponseCode;
    }

    /**
     * authorization code issued by the transacting processor
     * 
     * @return
     *     possible object is 
     *     {@link String }
     *     
     */
    public String getApprovalCode() {
        return approvalCode;
    }

    /**
     * Transaction amount which was authorized
     * 
     * @return
     *     possible object is 
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getAuthorizedAmount() {
        return authorizedAmount;
    }

    /**
     * Response code for the outcome of an CVV 
     * check
     * 
     * @return
     *     possible object is 
     *     {@link CvvResponseCode }
     *     
     */
    public CvvResponseCode getCVVResponseCode() {
        return cVVResponseCode;
    }

    /**
     * Gets the value of the currency property.
     * 
     * @return
     *     possible object is 
     *     {@link Currency }
     *     
     */
    public Currency getCurrency() {
        return currency;
    }

    /**
     * container for additional EMV tags returned by the transaction
     * 
     */
    public SerializableList<EmvTag> getEmvTags() {
        // The getter returns an empty list when no tags were received. buildTlvString relies on
        // this to iterate safely.
        if (emvTags == null) {
            emvTags = new SerializableList<EmvTag>();
        }
        return this.emvTags;
    }

    /**
     * 
     * 			Unique reference of the transaction
     * 			
     * 
     * @return
     *     possible object is 
     *     {@link String }
     *     
     */
    public String getUniqueRef() {
        return uniqueRef;
    }

}
