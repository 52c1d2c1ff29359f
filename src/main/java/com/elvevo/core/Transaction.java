package com.elvevo.core;

/**
 * 
 *         Common methods for the submission of payment.
 *       
 * 
 */

 abstract class Transaction extends ProtectedMethod
{

    protected Account account;
    protected Amount amount;
    @RuntimeMarker
    protected Boolean autoReady;
    /**
     * commerceType has no setter in this class. It is still included in the hash.
     */
    @RuntimeMarker
    protected TransactionChannel commerceType;
    @RuntimeMarker
    protected Customer customer;

    public Transaction() {}

    @Override
    public String calcHash()
    {

        // Hash order is account, amount, autoReady, commerceType, customer. Subclasses add their
        // own fields before calling super.
        appendObjectToHash(this.account);
        appendObjectToHash(this.amount);
        appendBooleanToHash(this.autoReady);
        appendObjectToHash(this.commerceType);
        appendObjectToHash(this.customer);

        return super.calcHash();
    }

    /**
     * Terminal specific authentication credentials
     * 
     * @param value
     *     allowed object is 
     *     {@link Account }
     *     
     */
    public void setAccount(Account value) {
        this.account = value;
    }

    /**
     * Gets the value of the amount property.
     * 
     * @return
     *     possible object is 
     *     {@link Amount }
     *     
     */
    public Amount getAmount() {
        return amount;
    }

    /**
     * Sets the value of the amount property.
     * 
     * @param value
     *     allowed object is 
     *     {@link Amount }
     *     
     */
    public void setAmount(Amount value) {
        this.amount = value;
    }

    /**
     * Auto concludes a transaction.
     * 
     * @param value
     *     allowed object is 
     *     {@link Boolean }
     *     
     */
    public void setAutoReady(Boolean value) {
        this.autoReady = value;
    }

    /**
     * Sets the value of the customer property.
     * 
     * @param value
     *     allowed object is 
     *     {@link Customer }
     *     
     */
    public void setCustomer(Customer value) {
        this.customer = value;
    }

}
