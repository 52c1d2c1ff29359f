package com.elvevo.core;

/**
 * 
 *         A data structure for the secure transmission of track data.
 *     
 *
 */

class TrackData extends JsonRecord
{

    protected String cardHolderName;
    protected String cardType;
    protected String encryptedData;
    protected Boolean fallback;
    protected String ksn;

    @Override
    public String calcHash()
    {

        // A null or whitespace-only cardholder name is left out of the hash. For example, "  " and
        // null both contribute nothing, so either may be sent.
        if ( this.cardHolderName != null && this.cardHolderName.trim().length() > 0 )
        {
            appendStringToHash(this.cardHolderName);
        }
        // The remaining fields are appended unconditionally, in this order. Changing the order
        // changes the hash.
        appendStringToHash(this.cardType);
        appendStringToHash(this.encryptedData);
        // fallback is a Boolean object, so it may be null as well as true or false.
        appendBooleanToHash(this.fallback);
        appendStringToHash(this.ksn);

        return super.calcHash();
    }

    /**
     * The cardholder name. Can be empty
     * string or null
     * 
     * @return
     *     possible object is 
     *     {@link String }
     *     
     */
    public String getCardHolderName() {
        return cardHolderName;
    }

    /**
     * The cardholder name. Can be empty
     * string or null
     * 
     * @param value
     *     allowed object is 
     *     {@link String }
     *     
     */
    public void setCardHolderName(String value) {
        this.cardHolderName = value;
    }

    /**
     * The type of read
     * 
     * @return
     *     possible object is 
     *     {@link String }
     *     
     */
    public String getCardType() {
        return cardType;
    }

    /**
     * The type of read
     * 
     * @param value
     *     allowed object is 
     *     {@link String }
     *     
     */
    public void setCardType(String value) {
        this.cardType = value;
    }

    /**
     * The encrypted and encoded data
     * 
     * @param value
     *     allowed object is 
     *     {@link String }
     *     
     */
    public void setEncryptedData(String value) {
        this.encryptedData = value;
    }

    /**
     * Should be `true` if fallback required
     * 
     * @return
     *     possible object is 
     *     {@link Boolean }
     *     
     */
    public Boolean getFallback() {
        return fallback;
    }

    /**
     * Should be `true` if fallback required
     * 
     * @param value
     *     allowed object is 
     *     {@link Boolean }
     *     
     */
    public void setFallback(Boolean value) {
        this.fallback = value;
    }

    /**
     * The Key Serial Number (KSN)
     * 
     * @param value
     *     allowed object is 
     *     {@link String }
     *     
     */
    public void setKsn(String value) {
        this.ksn = value;
    }

}
