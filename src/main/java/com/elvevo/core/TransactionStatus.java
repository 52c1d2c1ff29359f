/*
 * Payment statuses; value returns the constant's name, and fromValue parses exactly that name,
 * throwing for unknown text.
 */
package com.elvevo.core;

/**
 * 
 *         The status of the payment.
 *       
 */

public enum TransactionStatus
{

    PENDING,

    READY,

    VOID,

    DECLINED,

    COMPLETE,

    REFERRAL,

    REVERSAL,

    OTHER;

    public String value() {
        return name();
    }

    public static TransactionStatus fromValue(String v) {
        return valueOf(v);
    }

}
