/*
 * Transaction kinds, converted to and from text by the constant's exact name.
 */
package com.elvevo.core;

/**
 * 
 *         Types of transaction
 *       
 */

public enum TransactionType
{
    SALE,
    REFUND,
    PRE_AUTH,
    PRE_AUTH_COMPLETION;

    public String value() {
        return name();
    }

    public static TransactionType fromValue(String v) {
        return valueOf(v);
    }

}
