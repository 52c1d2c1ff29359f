/*
 * Copies the transaction summaries found in a data map into CoreTransactionSummary objects that
 * hold plain strings and values, and exposes them through one getter.
 */
package com.elvevo.core;

import java.util.ArrayList;
import java.util.HashMap;

public class CoreTransactions extends GsonObject {
    private ArrayList<CoreTransactionSummary> transactionSummary;

    CoreTransactions(HashMap<String, Object> dataMap) {
        transactionSummary = new ArrayList<CoreTransactionSummary>();
        @SuppressWarnings("unchecked")
        SerializableList<TransactionSummary> list = (SerializableList<TransactionSummary>) dataMap.get("transactions");
        for (TransactionSummary item : list) {
            CoreTransactionSummary summary =  new CoreTransactionSummary();

            summary.setUniqueRef(item.getUniqueRef());
            // The amount and the currency both come from the item's amount object, and all card
            // fields below come from its keyed card, so each item needs both set.
            summary.setAmount(item.getAmount().getAmount());

            summary.setCurrency(item.getAmount().getCurrency().toString());

            summary.setCommerceType(item.getCommerceType().toString());
            summary.setCardHolderName(item.getKeyedCard().getCardHolderName());
            summary.setCardNumber(item.getKeyedCard().getCardNumber());
            summary.setCardType(item.getKeyedCard().getCardType());
            summary.setExpiryDate(item.getKeyedCard().getExpiryDate());
            summary.setOrderId(item.getOrderId());
            summary.setTransactionDate(item.getTransactionDate());
            // State, status and type are stored as their toString text, in the same way as
            // commerce type above.
            summary.setTransactionState(item.getTransactionState().toString());
            summary.setTransactionStatus(item.getTransactionStatus().toString());
            summary.setTransactionType(item.getTransactionType().toString());

            transactionSummary.add(summary);
        }
    }

    public ArrayList<CoreTransactionSummary> getTransactionSummary() {
        // Returns the list itself rather than a copy, so a caller that changes it changes this
        // object.
        return this.transactionSummary;
    }
}
