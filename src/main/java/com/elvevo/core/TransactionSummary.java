package com.elvevo.core;

/**
 * 
 *         Condensed summary to return list of transactions
 *       
 * 
 */

class TransactionSummary extends JsonRecord
{

    @RuntimeMarker
    protected Amount amount;
    @RuntimeMarker
    protected TransactionChannel commerceType;
    @RuntimeMarker
    protected KeyedCard keyedCard;
    @RuntimeMarker
    protected String orderId;
    /**
     * The date is kept as a raw string and is not parsed here.
     */
    @RuntimeMarker
    protected String transactionDate;
    /**
     * State and status are separate fields and can disagree.
     */
    @RuntimeMarker
    protected TransactionState transactionState;
    @RuntimeMarker
    protected TransactionStatus transactionStatus;
    @RuntimeMarker
    protected TransactionType transactionType;
    @RuntimeMarker
    protected String uniqueRef;

    @Override
    public String calcHash()
    {
        // Nine fields are appended in a fixed order. Nulls are handed to the helpers as they are.
        appendObjectToHash(this.amount);
        appendObjectToHash(this.commerceType);
        appendObjectToHash(this.keyedCard);
        appendStringToHash(this.orderId);
        appendStringToHash(this.transactionDate);
        appendObjectToHash(this.transactionState);
        appendObjectToHash(this.transactionStatus);
        appendObjectToHash(this.transactionType);
        appendStringToHash(this.uniqueRef);

        return super.calcHash();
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
     * Method type in which the transaction was processed
     * 
     * @return
     *     possible object is 
     *     {@link TransactionChannel }
     *     
     */
    public TransactionChannel getCommerceType() {
        return commerceType;
    }

    /**
     * Gets the value of the keyedCard property.
     * 
     * @return
     *     possible object is 
     *     {@link KeyedCard }
     *     
     */
    public KeyedCard getKeyedCard() {
        return keyedCard;
    }

    /**
     * The order id that is supplied by the Merchant
     * 
     * @return
     *     possible object is 
     *     {@link String }
     *     
     */
    public String getOrderId() {
        return orderId;
    }

    /**
     * Date of the transaction
     * 
     * @return
     *     possible object is 
     *     {@link String }
     *     
     */
    public String getTransactionDate() {
        return transactionDate;
    }

    /**
     * The state of this transaction, which can differ from its status
     * 
     * @return
     *     possible object is 
     *     {@link TransactionState }
     *     
     */
    public TransactionState getTransactionState() {
        return transactionState;
    }

    /**
     * The status of the payment
     * 
     * @return
     *     possible object is 
     *     {@link TransactionStatus }
     *     
     */
    public TransactionStatus getTransactionStatus() {
        return transactionStatus;
    }

    /**
     * Type of transaction
     * 
     * @return
     *     possible object is 
     *     {@link TransactionType }
     *     
     */
    public TransactionType getTransactionType() {
        return transactionType;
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
