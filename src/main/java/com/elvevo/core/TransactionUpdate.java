package com.elvevo.core;

/**
 *
 *         The body of a submission to the transactionUpdate endpoint.
 *
 *
 */
 class TransactionUpdate extends ProtectedMethod {

    protected Account account;
    protected String uniqueRef;
    @RuntimeMarker
    protected CustomerDetails customerDetails;
    /**
     * issuerScriptResults has no setter in this class, but it is still included in the hash.
     */
    @RuntimeMarker
    protected Emv issuerScriptResults;

    public TransactionUpdate() {
    }

    @Override
    public String calcHash() {
        appendObjectToHash(this.account);
        appendStringToHash(this.uniqueRef);
        // issuerScriptResults is hashed before customerDetails, which is the reverse of the field
        // declaration order.
        appendObjectToHash(this.issuerScriptResults);
        appendObjectToHash(this.customerDetails);

        return super.calcHash();
    }

    /**
     * Gets the value of the account property.
     *
     * @return possible object is
     * {@link Account }
     *
     */
    public Account getAccount() {
        return account;
    }

    /**
     * Terminal specific authentication credentials
     *
     * @param value allowed object is
     *              {@link Account }
     *
     */
    public void setAccount(Account value) {
        this.account = value;
    }

    /**
     * Unique reference identifying the transaction to be updated
     *
     * @param value allowed object is
     *              {@link String }
     *
     */
    public void setUniqueRef(String value) {
        this.uniqueRef = value;
    }

    /**
     * Any extended Customer detail being updated once the transaction has been processed
     *
     * @param value allowed object is
     *              {@link CustomerDetails }
     *
     */
    public void setCustomerDetails(CustomerDetails value) {
        this.customerDetails = value;
    }

}
