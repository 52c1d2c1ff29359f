/*
 * Carries a total count, a summary string and a list of transaction summaries, folds all three
 * into its hash, and can be built from a JSON response through the base constructor.
 */
package com.elvevo.core;

 class TransactionList extends ProtectedMethod
{
    protected int totalCount;
    protected String totalSummary;
    protected SerializableList<TransactionSummary> transactionSummary;

    public TransactionList()
    { }

    public TransactionList(String jsonResponse)
    {
        super(jsonResponse);
    }

    @Override
    public String calcHash()
    {

        appendIntegerToHash(totalCount);
        appendStringToHash(this.totalSummary);
        appendArrayToHash(this.transactionSummary);

        return super.calcHash();
    }

    /**
     * Creates an empty list on first call, so this never returns null and callers can fill it in
     * place.
     */
    public SerializableList<TransactionSummary> getTransactionSummary() {
        if (transactionSummary == null) {
            transactionSummary = new SerializableList<TransactionSummary>();
        }
        return this.transactionSummary;
    }
}
